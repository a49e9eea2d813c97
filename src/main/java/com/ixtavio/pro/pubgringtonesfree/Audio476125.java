/*
 * Runs an audio playlist screen: it shows the tracks in a RecyclerView, drives playback through a
 * bound AudioService, and lets the user set a track as ringtone, notification or alarm sound,
 * share it, or view its metadata. onCreate builds the playlist straight from resource arrays, or
 * asks Audio476125_PlaylistManager to load a saved JSON copy that later arrives as a local
 * broadcast. onStart binds the player and cache services and registers receivers; onStop undoes
 * all of it, and service broadcasts drive the seek bar, time labels, title and play/pause buttons.
 * A ringtone request carries its request code and track index in pendingRequestCode and
 * pendingRingtoneType across the write-settings and storage-permission steps, and both are reset
 * to -1 once the request ends. Shuffle and repeat modes are stored in shared preferences and read
 * back each time they are needed.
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
import android.support.v4.view.MenuItemCompat;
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

public class Audio476125 extends AndromoActivity implements View.OnClickListener, PlaylistAdapter.ItemClickListener, PlaylistAdapter.ContextMenuListener
{
	/**
	 * Supplies audio_main as the layout that the base activity installs during its own setup.
	 */
	protected void setContentView()
	{
		setContentView(R.layout.audio_main);
	}

	/**
	 * A background of -1 means no swatch colour, so the control strip keeps its current colour.
	 * The foreground still goes to applyThemeColors, where -1 makes it fall back to the toolbar
	 * theme colour.
	 */
	protected void onToolbarSwatchReady( int background, int foreground )
	{
		if (background != -1)
		{
			toolbarColor = background;

			LinearLayout musicLayout = (LinearLayout) findViewById( R.id.music_controls );
			if (musicLayout != null) musicLayout.setBackgroundColor(toolbarColor);
		}

		applyThemeColors( foreground );
	}

	protected boolean isToolbarEnabled()
	{
		return true;
	}

	public String[] getParentClassNamesArray()
	{
		return getResources().getStringArray( R.array.activity_000_classes );
	}

	protected String getActivityTypeForAnalytics()
	{
		return "Audio";
	}

	protected String getActivityTitleForAnalytics()
	{
		return getString( R.string.Audio476125_activity_title );
	}

	/**
	 * Delegates to the shared static ParentChecker, asking about the "material" parent.
	 */
	protected boolean isParentReachable()
	{
		return themeChecker.isReachable( this, "material" );
	}
	protected boolean isDetailActivity()
	{
		return false;
	}

	protected boolean getHandleCustomWindowColor()
	{
		return false;
	}

	/**
	 * Builds the share text "title (artist, album, year)", leaving out empty parts and their
	 * commas, and adds the stream URI for remote items. For example, title "Intro" with artist
	 * "Band" and no album or year gives "Intro (Band)". A null item gives an empty title. Either
	 * way the result is wrapped in the listening_to string, so it is never empty.
	 */
	private String describeNowPlaying( AudioItem audioItem )
	{
		String audioTitle = "";

		if (audioItem != null)
		{
			String s = audioItem.title;

			if (s != null && s.length() > 0)
			{
				boolean hasArtist = false;
				String artist = audioItem.artist;
				if ( artist != null && artist.length() > 0 ) hasArtist = true;

				boolean hasAlbum = false;
				String album = audioItem.album;
				if ( album != null && album.length() > 0 ) hasAlbum = true;

				boolean hasYear = false;
				String year = audioItem.year;
				if ( year != null && year.length() > 0 ) hasYear = true;

				// The bracket opens only if at least one part exists. The nested branches put ", "
				// only between parts that are present, so there is never a leading or trailing
				// comma.
				if (hasArtist || hasAlbum || hasYear)
				{
					s += " (";
					if (hasArtist)
					{
						s += artist;
						if (hasAlbum)
						{
							s += ", ";
							s += album;
							if (hasYear)
							{
								s += ", ";
								s += year;
							}
						}
						else if (hasYear)
						{
							s += ", ";
							s += year;
						}
					}
					else if (hasAlbum)
					{
						s += album;
						if (hasYear)
						{
							s += ", ";
							s += year;
						}
					}
					else if (hasYear)
					{
						s += year;
					}
					s += ")";
				}

				// Remote items get their URI after a space, so the shared text points at the
				// stream itself.
				if (audioItem.isRemote())
				{
					if (s.length() > 0) s += " ";
					s += audioItem.uri;
				}

				audioTitle = s;
			}
			else
			{
				// With no title the URI stands in for it. A null or empty URI leaves audioTitle
				// empty, which the caller's fallback then replaces.
				String url = audioItem.uri;
				if (url == null || url.length() <= 0) audioTitle = "";
				else audioTitle = audioItem.uri;
			}
		}

		return getString( R.string.listening_to, audioTitle );
	}

	/**
	 * Both values are stored first because the permission result and the dialog callbacks arrive
	 * later and read them from the fields. onContextItemSelected passes the track's playlist index
	 * as ringtoneType, and that index becomes setAsRingtoneOrSound's first argument. requestCode
	 * 1, 2 and 3 select ringtone, notification and alarm.
	 */
	private void requestStoragePermission( final int requestCode, final int ringtoneType )
	{
		this.pendingRequestCode = requestCode;
		this.pendingRingtoneType = ringtoneType;

		if (ContextCompat.checkSelfPermission( this, Manifest.permission.WRITE_EXTERNAL_STORAGE ) != PackageManager.PERMISSION_GRANTED)
		{
			// We don't have permission yet.
			// Should we show an explanation?
			if (ActivityCompat.shouldShowRequestPermissionRationale( this, Manifest.permission.WRITE_EXTERNAL_STORAGE ))
			{
				// Show an explanation to the user *asynchronously* -- don't block
				// this thread waiting for the user's response! After the user
				// sees the explanation, try again to request the permission.

				showPermissionDialog
				(
					getString( R.string.file_save_permission_request ),
					new DialogInterface.OnClickListener()
					{
						@Override public void onClick( DialogInterface dialog, int which )
						{
							// OK requests the permission with the stored code. Cancel, and any
							// other button, clears the pending request so
							// onRequestPermissionsResult and onActivityResult cannot act on it.
							switch (which)
							{
								case DialogInterface.BUTTON_POSITIVE:
									ActivityCompat.requestPermissions( Audio476125.this, new String[]{ Manifest.permission.WRITE_EXTERNAL_STORAGE }, pendingRequestCode );
									break;

								case DialogInterface.BUTTON_NEGATIVE:
								default:
									pendingRequestCode = -1;
									pendingRingtoneType = -1;
									break;
							}
						}
					},
					new DialogInterface.OnCancelListener()
					{
						// Dismissing with back or a tap outside must also clear the pending pair,
						// otherwise a later result could apply a request the user abandoned.
						@Override
						public void onCancel( DialogInterface dialog )
						{
							pendingRequestCode = -1;
							pendingRingtoneType = -1;
						}
					}
				);
			}
			else
			{
				// No explanation needed, we can request the permission.

				ActivityCompat.requestPermissions( this, new String[]{ Manifest.permission.WRITE_EXTERNAL_STORAGE }, requestCode );
			}
		}
		else
		{
			// We have permission, carry on with operation

			switch (requestCode)
			{
				case 1:
					setAsRingtoneOrSound( ringtoneType, RingtoneManager.TYPE_RINGTONE );
					break;

				case 2:
					setAsRingtoneOrSound( ringtoneType, RingtoneManager.TYPE_NOTIFICATION );
					break;

				case 3:
					setAsRingtoneOrSound( ringtoneType, RingtoneManager.TYPE_ALARM );
					break;

				default:
					break;
			}

			this.pendingRequestCode = -1;
			this.pendingRingtoneType = -1;
		}
	}

	/**
	 * The three codes repeat the mapping used in requestStoragePermission and read the track index
	 * stored in pendingRingtoneType. An empty grantResults array, which is what a cancelled
	 * request returns, counts as a denial. Unrelated codes are passed to the base class.
	 */
	public void onRequestPermissionsResult( int requestCode, String permissions[], int[] grantResults )
	{
		switch (requestCode)
		{
			case 1:
				// if request is cancelled, the result arrays are empty.
				if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED)
				{
					setAsRingtoneOrSound( this.pendingRingtoneType, RingtoneManager.TYPE_RINGTONE );
				}
				break;

			case 2:
				// if request is cancelled, the result arrays are empty.
				if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED)
				{
					setAsRingtoneOrSound( this.pendingRingtoneType, RingtoneManager.TYPE_NOTIFICATION );
				}
				break;

			case 3:
				// if request is cancelled, the result arrays are empty.
				if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED)
				{
					setAsRingtoneOrSound( this.pendingRingtoneType, RingtoneManager.TYPE_ALARM );
				}
				break;

			default:
				super.onRequestPermissionsResult( requestCode, permissions, grantResults );
				break;
		}

		// Cleared after every result, including codes passed to super, so a stale pair never leaks
		// into a later request.
		this.pendingRequestCode = -1;
		this.pendingRingtoneType = -1;
	}

	/**
	 * Used on API 23 and later when Settings.System.canWrite is false. OK opens the system
	 * write-settings screen for this package with request code 50. onActivityResult picks the flow
	 * up from there and moves on to the storage-permission step.
	 */
	private void requestWriteSettingsPermission( final int requestCode, final int ringtoneType )
	{
		pendingRequestCode = requestCode;
		pendingRingtoneType = ringtoneType;

		showPermissionDialog
		(
			getString( R.string.write_settings_permission_request ),
			new DialogInterface.OnClickListener()
			{
				@Override public void onClick( DialogInterface dialog, int which )
				{
					switch ( which )
					{
						case DialogInterface.BUTTON_POSITIVE:
							Intent intent = new Intent( Settings.ACTION_MANAGE_WRITE_SETTINGS );
							intent.setData( Uri.parse( "package:com.ixtavio.pro.pubgringtonesfree" ) );
							startActivityForResult( intent, 50 );
							break;

						case DialogInterface.BUTTON_NEGATIVE:
						default:
							pendingRequestCode = -1;
							pendingRingtoneType = -1;
							break;
					}
				}
			},
			new DialogInterface.OnCancelListener()
			{
				@Override
				public void onCancel( DialogInterface dialog )
				{
					pendingRequestCode = -1;
					pendingRingtoneType = -1;
				}
			}
		);
	}

	/**
	 * The same click listener is attached to both buttons and tells them apart by the which
	 * argument. Back or outside taps reach the cancel listener instead.
	 */
	private void showPermissionDialog( String message, DialogInterface.OnClickListener clickListener, DialogInterface.OnCancelListener cancelListener )
	{
		new AlertDialog.Builder( this )
			.setMessage( message )
			.setPositiveButton( android.R.string.ok, clickListener )
			.setNegativeButton( android.R.string.cancel, clickListener )
			.setOnCancelListener( cancelListener )
			.create()
			.show();
	}

	/**
	 * Code 50 is the return from the write-settings screen. If writing is now allowed and a
	 * request is still pending, the flow continues with the storage-permission step. If writing is
	 * still refused, the request is dropped. super is called for every code.
	 */
	protected void onActivityResult( int requestCode, int resultCode, Intent data )
	{
		if (requestCode == 50) // WRITE_SETTINGS
		{
			if ( canWriteSettings() )
			{
				if ( pendingRequestCode != -1 && pendingRingtoneType != -1 )
				{
					requestStoragePermission( pendingRequestCode, pendingRingtoneType );
				}
			}
			else
			{
				pendingRequestCode = -1;
				pendingRingtoneType = -1;
			}
		}

		super.onActivityResult( requestCode, resultCode, data );
	}

	/**
	 * Guards run in order: external storage must be mounted, a playlist must exist, the index must
	 * be valid, the item must not be a live stream, and a ringtone needs a device with telephony.
	 * Only then is the item, its asset folder and the type handed to SetRingtoneService, whose
	 * outcome comes back as a SetRingtoneReceiver broadcast.
	 */
	private void setAsRingtoneOrSound( int index, int ringtoneType )
	{
		if (Environment.MEDIA_MOUNTED.equals( Environment.getExternalStorageState() ))
		{
			if (playlist != null)
			{
				AudioItem audioItem;
				if (playlist.isValidIndex( index )) audioItem = playlist.getItem( index );
				else audioItem = null;

				if (audioItem != null)
				{
					if (audioItem.source.isLive())
					{
						Toast.makeText( this, getString( R.string.unable_to_set_live_stream, getRingtoneTypeName( ringtoneType ) ), Toast.LENGTH_LONG ).show();
						return;
					}

					if (!hasTelephony() && ringtoneType == RingtoneManager.TYPE_RINGTONE)
					{
						Toast.makeText( this, R.string.unable_to_set_ringtone_on_wifi, Toast.LENGTH_LONG ).show();
						return;
					}

					Intent intent = new Intent( this, SetRingtoneService.class );
					intent.putExtra( "com.ixtavio.pro.pubgringtonesfree.SetRingtoneService.AUDIO_ITEM", audioItem );
					intent.putExtra( "com.ixtavio.pro.pubgringtonesfree.SetRingtoneService.AUDIO_FOLDER", playlist.folder );
					intent.putExtra( "com.ixtavio.pro.pubgringtonesfree.SetRingtoneService.RINGTONE_TYPE", ringtoneType );
					startService( intent );
				}
				else Toast.makeText( this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG ).show();
			}
			else Toast.makeText( this, R.string.error_no_playlist, Toast.LENGTH_LONG ).show();
		}
		else
		{
			Toast.makeText( this, getString( R.string.unable_to_set_no_external_storage, getRingtoneTypeName( ringtoneType ) ), Toast.LENGTH_LONG ).show();
		}
	}

	/**
	 * Gives the localised label used in error toasts. Any value other than the three
	 * RingtoneManager types throws IllegalArgumentException, so callers must pass only those.
	 */
	private String getRingtoneTypeName( int ringtoneType )
	{
		int resId;
		switch (ringtoneType)
		{
			case RingtoneManager.TYPE_ALARM:
				resId = R.string.alarm_sound;
				break;

			case RingtoneManager.TYPE_RINGTONE:
				resId = R.string.ringtone;
				break;

			case RingtoneManager.TYPE_NOTIFICATION:
				resId = R.string.notification_sound;
				break;

			default:
				throw new IllegalArgumentException( "Invalid type: " + ringtoneType );
		}

		return getString( resId );
	}

	/**
	 * Overridden with an empty body and no call to super, so the base class's handling of this
	 * hook does not run here.
	 */
	protected void onUserLeaveHint()
	{
	}

	public void onBackPressed()
	{
		super.onBackPressed();
	}

	@Override
	public void onCreate( Bundle savedInstanceState )
	{
		super.onCreate( savedInstanceState );

		// Kept in a field because onStart registers receivers with it and onStop unregisters them.
		localBroadcastManager = LocalBroadcastManager.getInstance( this );

		setToolbarTitle( R.string.Audio476125_activity_title );

		// Swaps the stub for the music_controls layout. With NO_ID the inflated root keeps its own
		// layout id instead of taking the stub's. If inflation yields nothing, the stub is hidden.
		ViewStub stub = (ViewStub) findViewById( R.id.music_controls );
		if (stub != null)
		{
			stub.setLayoutResource( R.layout.music_controls );
			stub.setInflatedId( View.NO_ID );
			if (stub.inflate() == null) stub.setVisibility( View.GONE );
		}

		// The fields are filled only if still null. Every transport button reports to onClick,
		// which dispatches on the view id.
		if ( playButton == null )
		{
			playButton = (ImageButton) findViewById( R.id.play );
		}
		if ( playButton != null ) playButton.setOnClickListener( this );

		if ( pauseButton == null )
		{
			pauseButton = (ImageButton) findViewById( R.id.pause );
		}
		if ( pauseButton != null ) pauseButton.setOnClickListener( this );

		ImageButton prevButton = (ImageButton) findViewById( R.id.prev );
		if (prevButton != null) prevButton.setOnClickListener( this );

		ImageButton nextButton = (ImageButton) findViewById( R.id.next );
		if (nextButton != null) nextButton.setOnClickListener( this );

		ImageButton shuffleButton = (ImageButton) findViewById( R.id.indicator_shuffle );
		if (shuffleButton != null) shuffleButton.setOnClickListener( this );

		ImageButton repeatButton = (ImageButton) findViewById( R.id.indicator_repeat );
		if (repeatButton != null) repeatButton.setOnClickListener( this );

		recyclerView = (RecyclerView) findViewById( R.id.recycler );
		recyclerView.setHasFixedSize( true );
		layoutManager = new LinearLayoutManager( this );
		recyclerView.setLayoutManager( layoutManager );

		// -1 marks the theme colour as unset. It is later passed to AppResources.getLabel for the
		// share fallback text.
		if (themeColor == -1) themeColor = AppResources.resolveDefault( this );

		// restoringTrackInfo becomes true when the info dialog was open or a metadata fetch was
		// under way. A saved pendingItem is the mark of a fetch in progress. The flag then changes
		// the max age passed to loadPlaylistIfStale below.
		boolean restoringTrackInfo;
		if (savedInstanceState != null)
		{
			restoringTrackInfo = savedInstanceState.getBoolean( "ShowingTrackInfo" );
			this.showingTrackInfo = restoringTrackInfo;
			this.lastErrorHtml = savedInstanceState.getString( "LastBad7Html" );
			this.pendingItem = (AudioItem) savedInstanceState.getParcelable( "GettingTrackInfo" );
			if (this.pendingItem != null) restoringTrackInfo = true;

			this.trackInfoTitle = savedInstanceState.getString( "TrackInfoTitle" );
			this.trackInfoAlbum = savedInstanceState.getString( "TrackInfoAlbum" );
			this.trackInfoArtist = savedInstanceState.getString( "TrackInfoArtist" );
			this.trackInfoYear = savedInstanceState.getString( "TrackInfoYear" );
			this.trackInfoShoutcast = savedInstanceState.getString( "TrackInfoShoutcast" );
			this.trackInfoDescription = savedInstanceState.getString( "TrackInfoDescription" );
			this.trackInfoScrollY = savedInstanceState.getInt( "TrackInfoScrollY", 0 );

			this.statusText = savedInstanceState.getString( "StatusText" );
			// The title text is restored into the view at once. If the view is not there yet,
			// setTrackTitleText still records it in statusText.
			if (this.statusText != null) setTrackTitleText( this.statusText );

			this.progressPending = savedInstanceState.getBoolean( "StartProgressWhenActionReady" );
			this.needRefreshAction = savedInstanceState.getBoolean( "NeedRefreshAction" );
			this.playlistExpandable = savedInstanceState.getBoolean( "PlaylistIsExpandable" );
		}
		else
		{
			restoringTrackInfo = false;
		}

		Intent intent = getIntent();
		boolean fromNotification;
		if (intent != null)
		{
			// The AutoPlayTrack extra is honoured only on a fresh creation. After recreation it
			// would replay a track, so it is forced to -1, which means no track.
			this.autoPlayTrack = savedInstanceState == null ? intent.getIntExtra( "AutoPlayTrack", -1 ) : -1;
			fromNotification = intent.getBooleanExtra( "fromNotification", false );
		}
		else
		{
			fromNotification = false;
		}

		// On a fresh start not launched from the notification, the first track plays once the
		// playlist and the service are both ready. onServiceConnected or refreshList, whichever
		// sees both first, consumes the flag.
		this.autoPlayPending = savedInstanceState == null && !fromNotification;

		// If the manager is not already loading, Playlist.fromResources decides whether the
		// resource playlist needs expanding. An expandable list shows the refresh action and
		// requests the saved JSON with a 24 hour limit (24*60*60*1000 = 86,400,000 ms), or 0 when
		// track info is showing or being restored. Otherwise the list is built right here from the
		// four resource arrays with the saved modes.
		if (!Audio476125_PlaylistManager.isLoading( this ))
		{
			this.playlistExpandable = Playlist.fromResources( this, R.array.Audio476125_track_types, R.array.Audio476125_track_files );
			if (this.playlistExpandable)
			{
				this.needRefreshAction = true;
				loadPlaylistIfStale( !this.showingTrackInfo && !restoringTrackInfo ? 24*60*60*1000L : 0L );
			}
			else
			{
				Playlist.PlaylistExpander playlistExpander = new Playlist.PlaylistExpander( this );
				playlistExpander.playlistKey = "Audio476125/playlist_906522_714185_476125";
				Playlist.PlaylistExpander loadedExpander = playlistExpander.withResources( this, R.array.Audio476125_track_files, R.array.Audio476125_track_titles, R.array.Audio476125_track_descriptions, R.array.Audio476125_track_types );
				loadedExpander.mode = Playlist.ExpandMode.AUTOMATIC;
				loadedExpander.shuffleMode = getSavedShuffleMode();
				loadedExpander.repeatMode = getSavedRepeatMode();
				loadedExpander.owner = getClass().getName();
				this.playlist = loadedExpander.build();

				refreshList();
			}
		}
		else
		{
			// A load is already in flight, for example across a rotation. On a fresh creation the
			// flags are recomputed. If the manager is expanding, the refresh action shows
			// progress, or progressPending holds the request until the menu exists.
			if (savedInstanceState == null)
			{
				this.needRefreshAction = this.playlistExpandable = Playlist.fromResources( this, R.array.Audio476125_track_types, R.array.Audio476125_track_files );
			}

			if (Audio476125_PlaylistManager.isExpanding( this )) updateRefreshAction();
		}

		// Hardware volume keys then adjust the music stream rather than the ringer.
		setVolumeControlStream( AudioManager.STREAM_MUSIC );

		AdManager.loadInto( this, (LinearLayout) findViewById( R.id.contentAdLayout ) );

		Display display = ((WindowManager) getSystemService( Context.WINDOW_SERVICE )).getDefaultDisplay();
		if (display != null) displayRotation = display.getRotation();

		// -1 makes applyThemeColors read the tint from the toolbar theme.
		applyThemeColors( -1 );
	}

	/**
	 * Managed dialogs: id 2 is the track-info dialog and id 3 the fetch-progress dialog. Each is
	 * built once per id and reused, and onPrepareDialog fills it each time it is shown.
	 * trackInfoView is kept in a field because onPrepareDialog and onSaveInstanceState both read
	 * it.
	 */
	@Override
	protected Dialog onCreateDialog( int id )
	{
		switch (id)
		{
			case 2:
				this.trackInfoView = LayoutInflater.from( this ).inflate( R.layout.audio_track_info, null );

				return new AlertDialog.Builder( this )
					.setTitle( R.string.track_info_dialog_title )
					.setView( this.trackInfoView )
					.setPositiveButton( android.R.string.ok, new DialogInterface.OnClickListener()
					{
						@Override public void onClick( DialogInterface dialog, int which )
						{
							showingTrackInfo = false;
						}
					} )
					.setOnCancelListener( new DialogInterface.OnCancelListener()
					{
						@Override public void onCancel( DialogInterface dialog )
						{
							showingTrackInfo = false;
						}
					} )
					.create();

			case 3:
				ProgressDialog progressDialog = new ProgressDialog( this );
				progressDialog.setMessage( getString( R.string.getting_track_info ) );
				progressDialog.setIndeterminate( true );
				// Cancelling progress stops the fetch and clears pendingItem so
				// onSaveInstanceState no longer saves a fetch. removeDialog discards the dialog so
				// the next request builds it again. Nothing happens if no task is running.
				progressDialog.setOnCancelListener( new DialogInterface.OnCancelListener()
				{
					@Override public void onCancel( DialogInterface dialog )
					{
						if (metadataTask != null)
						{
							metadataTask.cancel( true );
							metadataTask = null;
							pendingItem = null;
							removeDialog( 3 );
						}
					}
				} );
				return progressDialog;

			default:
				return super.onCreateDialog( id );
		}
	}

	@Override
	public void onDelayedAdLoad()
	{
		super.onDelayedAdLoad();

		// Repeats the ad placement from onCreate once the base class signals that a delayed ad
		// load may run.
		AdManager.loadInto( this, (LinearLayout) findViewById( R.id.contentAdLayout ) );
	}

	@Override
	protected void onResume()
	{
		super.onResume();
	}

	@Override
	protected void onPause()
	{
		// Saving list position and playback state here means refreshList can scroll back to the
		// same row however the activity comes back.
		super.onPause();

		savePlaybackState();

		retainingConfig = false;
	}

	/**
	 * Only expandable playlists refresh on restart. EXPANDED status rebuilds the list from
	 * resources, and SAVED reloads the JSON if it is older than 24 hours.
	 */
	@Override
	protected void onRestart()
	{
		super.onRestart();

		if (this.playlistExpandable)
		{
			AdManager.resume();

			PlaylistStatus playlistStatus = Audio476125_PlaylistManager.getStatus( this );
			if ( playlistStatus == PlaylistStatus.EXPANDED )
			{
				// Generate the playlist list
				expandPlaylist();
			}
			else if ( playlistStatus == PlaylistStatus.SAVED )
			{
				loadPlaylistIfStale( 24*60*60*1000 );
			}
		}
	}

	@Override
	protected void onStart()
	{
		super.onStart();

		// Read on each start, so a player type changed in preferences takes effect without
		// recreating the activity.
		playerType = PodcastPreferences.getPlayerType(this);

		// serviceBinding stops a second bindService while a first connection is still pending.
		// playerConnection sets serviceBound when the service arrives.
		if ( !serviceBound && !serviceBinding )
		{
			serviceBinding = true;

			bindService
			(
				new Intent( "com.ixtavio.pro.pubgringtonesfree.audio.action.START", null, this, AudioService.class ).putExtra( "com.ixtavio.pro.pubgringtonesfree.extra.PLAYER_TYPE", 0 ),
				playerConnection,
				Context.BIND_AUTO_CREATE
			);
		}
		// The cache service is bound whenever cacheBound is false. cacheBound turns true in
		// cacheConnection.onServiceConnected.
		if ( !cacheBound )
		{
			bindService( new Intent( "com.ixtavio.pro.pubgringtonesfree.AudioCache.action.START", null, this, AudioCacheService.class ), cacheConnection, Context.BIND_AUTO_CREATE );
		}

		// Every receiver goes through LocalBroadcastManager, so only broadcasts sent inside this
		// process reach it. The null checks keep a receiver from being registered twice. onStop
		// clears each field after unregistering it.
		if ( audioServiceReceiver == null )
		{
			IntentFilter filter = new IntentFilter( "com.ixtavio.pro.pubgringtonesfree.broadcast.STATE_CHANGED" );
			filter.addAction( "com.ixtavio.pro.pubgringtonesfree.broadcast.NOW_PLAYING_TEXT_CHANGED" );
			filter.addAction( "com.ixtavio.pro.pubgringtonesfree.broadcast.POSITION_CHANGED" );
			filter.addAction( "com.ixtavio.pro.pubgringtonesfree.broadcast.TRACK_CHANGED" );
			filter.addAction( "com.ixtavio.pro.pubgringtonesfree.broadcast.ERROR" );
			filter.addCategory( Intent.CATEGORY_DEFAULT );

			audioServiceReceiver = new AudioServiceReceiver();
			if (audioServiceReceiver != null) localBroadcastManager.registerReceiver( audioServiceReceiver, filter );
		}

		if ( setRingtoneReceiver == null )
		{
			IntentFilter filter = new IntentFilter( "com.ixtavio.pro.pubgringtonesfree.SetRingtoneService.RINGTONE_SET" );
			filter.addAction( "com.ixtavio.pro.pubgringtonesfree.SetRingtoneService.ERROR" );
			filter.addCategory( Intent.CATEGORY_DEFAULT );

			setRingtoneReceiver = new SetRingtoneReceiver();
			if (setRingtoneReceiver != null) localBroadcastManager.registerReceiver( setRingtoneReceiver, filter );
		}

		if ( playlistManagerReceiver == null )
		{
			IntentFilter filter = new IntentFilter( "com.ixtavio.pro.pubgringtonesfree.Audio476125.PlaylistManager.broadcast.PLAYLIST_LOADED" );
			filter.addAction( "com.ixtavio.pro.pubgringtonesfree.Audio476125.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED" );
			filter.addAction( "com.ixtavio.pro.pubgringtonesfree.Audio476125.PlaylistManager.broadcast.PLAYLIST_SAVED" );
			filter.addAction( "com.ixtavio.pro.pubgringtonesfree.Audio476125.PlaylistManager.broadcast.PLAYLIST_EXPANDED" );
			filter.addAction( "com.ixtavio.pro.pubgringtonesfree.Audio476125.PlaylistManager.broadcast.ERROR" );
			filter.addCategory( Intent.CATEGORY_DEFAULT );

			playlistManagerReceiver = new PlaylistManagerReceiver();
			if (playlistManagerReceiver != null) localBroadcastManager.registerReceiver( playlistManagerReceiver, filter );
		}

		// Until the service connects, this shows the empty "no track" state. onServiceConnected
		// runs it again with real data.
		bindPlayerUi();
	}

	@Override
	protected void onStop()
	{
		super.onStop();

		// The expandable playlist is written back unless the manager is already saving or
		// expanding, which would run into that work.
		if (this.playlistExpandable && !Audio476125_PlaylistManager.isSavingOrExpanding(this)) savePlaylist();

		// The sync task touches the cache service on a background thread, so it is stopped before
		// the cache service is unbound below.
		if (cacheTask != null)
		{
			cacheTask.cancel( true );
			cacheTask = null;
		}

		// serviceBinding is reset together with serviceBound so the next onStart binds again.
		if ( serviceBound )
		{
			unbindService( playerConnection );
			serviceBound = false;
			serviceBinding = false;
		}
		if ( cacheBound )
		{
			unbindService( cacheConnection );
			cacheBound = false;
		}

		if (audioServiceReceiver != null)
		{
			localBroadcastManager.unregisterReceiver( audioServiceReceiver );
			audioServiceReceiver = null;
		}

		if (setRingtoneReceiver != null)
		{
			localBroadcastManager.unregisterReceiver( setRingtoneReceiver );
			setRingtoneReceiver = null;
		}

		if (playlistManagerReceiver != null)
		{
			localBroadcastManager.unregisterReceiver( playlistManagerReceiver );
			playlistManagerReceiver = null;
		}

		// These views are looked up again on demand. Clearing seekBar also makes progressUpdater
		// stop reposting itself.
		this.trackTitleView = null;
		this.seekBar = null;

		// Collapses any refresh progress and clears progressPending, so a progress request does
		// not carry over to the next start.
		hideRefreshAction();
	}

	protected void onDestroy()
	{
		// The metadata fetch is cancelled before teardown so its callbacks do not post dialogs for
		// a destroyed activity.
		if ( metadataTask != null )
		{
			metadataTask.cancel( true );
			metadataTask = null;
		}

		pendingItem = null;
		audioService = null;

		super.onDestroy();
	}

	@Override
	protected void onRestoreInstanceState( Bundle savedInstanceState )
	{
		super.onRestoreInstanceState( savedInstanceState );
	}

	/**
	 * Cached contents of the track-info dialog. They survive recreation through the Bundle so
	 * onPrepareDialog can refill the dialog, and trackInfoScrollY restores the description's
	 * scroll offset.
	 */
	int trackInfoScrollY;
	String trackInfoTitle, trackInfoAlbum, trackInfoArtist, trackInfoYear, trackInfoShoutcast, trackInfoDescription;
	@Override
	public void onSaveInstanceState( Bundle outState )
	{
		super.onSaveInstanceState( outState );

		// pendingItem is saved only while a fetch is under way. onCreate takes its presence as the
		// sign that track info is being restored.
		if (this.pendingItem != null)
		{
			outState.putParcelable( "GettingTrackInfo", this.pendingItem );
		}

		outState.putString( "LastBad7Html", this.lastErrorHtml );

		outState.putBoolean( "ShowingTrackInfo", this.showingTrackInfo );
		// The scroll offset is read only while the dialog is open. Otherwise the last stored
		// trackInfoScrollY, or nothing, goes into the Bundle.
		if (this.showingTrackInfo && this.trackInfoView != null)
		{
			View scrollView = this.trackInfoView.findViewById( R.id.scrollview );
			if (scrollView != null)
			{
				this.trackInfoScrollY = scrollView.getScrollY();
				outState.putInt( "TrackInfoScrollY", this.trackInfoScrollY );
			}
		}

		outState.putString( "TrackInfoTitle", this.trackInfoTitle );
		outState.putString( "TrackInfoAlbum", this.trackInfoAlbum );
		outState.putString( "TrackInfoArtist", this.trackInfoArtist );
		outState.putString( "TrackInfoYear", this.trackInfoYear );
		outState.putString( "TrackInfoShoutcast", this.trackInfoShoutcast );
		outState.putString( "TrackInfoDescription", this.trackInfoDescription );

		outState.putBoolean( "StartProgressWhenActionReady", this.progressPending );
		outState.putBoolean( "NeedRefreshAction", this.needRefreshAction );
		outState.putBoolean( "PlaylistIsExpandable", this.playlistExpandable );

		outState.putString( "StatusText", this.statusText );
	}

	/**
	 * Flags that the activity is being torn down for a configuration change, then returns whatever
	 * the base class retains.
	 */
	public Object onRetainCustomNonConfigurationInstance()
	{
		this.retainingConfig = true;
		return super.onRetainCustomNonConfigurationInstance();
	}

	@Override
	public boolean onCreateOptionsMenu( Menu menu )
	{
		MenuInflater inflater = getMenuInflater();
		inflater.inflate( R.menu.audio_list_options_menu, menu );

		// Share is promoted to an always-visible action with its own icon when allowed, and
		// removed from the menu otherwise.
		if ( this.allowShareMenu )
		{
			MenuItem miShare = menu.findItem( R.id.share );
			if ( miShare != null )
			{
				miShare.setShowAsAction( MenuItem.SHOW_AS_ACTION_ALWAYS );
				if ( miShare != null )
				{
					miShare.setShowAsAction( MenuItem.SHOW_AS_ACTION_ALWAYS );
					miShare.setIcon( R.drawable.ic_share_black_24dp );
				}
			}
		}
		else
		{
			menu.removeItem( R.id.share );
		}

		// The refresh item is kept only for expandable playlists. If expandPlaylist asked for
		// progress before the menu existed, progressPending applies it now.
		if ( this.needRefreshAction )
		{
			this.refreshMenuItem = menu.findItem( R.id.refresh );
			if ( progressPending )
			{
				updateRefreshAction();
			}
		}
		else
		{
			this.refreshMenuItem = null;
			menu.removeItem( R.id.refresh );
		}

		// Delegates to the base class's three-argument overload with the inflater and the false
		// flag, and returns its result.
		return super.onCreateOptionsMenu( inflater, menu, false );
	}

	@Override
	public boolean onOptionsItemSelected( MenuItem item )
	{
		boolean handled;

		// handled starts false in every branch that lacks its requirement. Anything left unhandled
		// goes to super.onOptionsItemSelected.
		switch (item.getItemId())
		{
			case R.id.goto_current_track:
				Toast.makeText( this, R.string.no_current_track, Toast.LENGTH_LONG ).show();
				handled = true;
				break;

			// Saves list position and player state before the rebuild, so refreshList scrolls back
			// to the same row when the expanded list arrives.
			case R.id.refresh:
				savePlaybackState();
				expandPlaylist();

				getEventName();
				getActivityTitleForAnalytics();
				handled = true;
				break;

			// The repeat entries need a playlist. Without one they count as unhandled and reach
			// the base class.
			case R.id.repeat_mode_all:
				if (playlist != null)
				{
					setRepeatMode( Playlist.RepeatMode.ALL_TRACKS, null );
					handled = true;
				}
				else handled = false;
				break;

			case R.id.repeat_mode_off:
				if (playlist != null)
				{
					setRepeatMode( Playlist.RepeatMode.OFF, null );
					handled = true;
				}
				else handled = false;
				break;

			case R.id.repeat_mode_single:
				if (playlist != null)
				{
					setRepeatMode( Playlist.RepeatMode.ONE_TRACK, null );
					handled = true;
				}
				else handled = false;
				break;

			// Prefers the service's live title unless it is the "no track" placeholder, and adds
			// the URI for remote items. With no service track it describes the playlist's current
			// item. If both give nothing, the app label is used, so the text is never empty.
			case R.id.share:
			{
				String audioTitle = "";

				if (audioService != null && audioService.hasTrack())
				{
					String nowPlaying = audioService.getTrackTitle();
					if (nowPlaying != null && nowPlaying.length() > 0 && !nowPlaying.equals( getString( R.string.no_track ) ))
					{
						audioTitle = getString( R.string.listening_to, nowPlaying );
					}

					AudioItem audioItem = audioService.getCurrentItem();
					if (audioItem != null && audioItem.isRemote())
					{
						if (audioTitle.length() > 0) audioTitle += " ";
						audioTitle += audioItem.uri;
					}
				}
				else if (playlist != null && playlist.getCurrentIndex() != -1)
				{
					audioTitle = describeNowPlaying( playlist.getCurrentItem() );
				}

				if (audioTitle.length() == 0) audioTitle = getString( R.string.listening_to, AppResources.getLabel( this, this.themeColor ) );

				Intent shareIntent = new Intent( Intent.ACTION_SEND );
				shareIntent.setType( "text/plain" );
				shareIntent.putExtra( Intent.EXTRA_TEXT, audioTitle );
				startActivity( shareIntent );
				handled = true;
				break;
			}

			// Both shuffle entries leave handled false, so super still receives the item after the
			// mode has been applied.
			case R.id.shuffle_mode_off:
				setShuffleMode( Playlist.ShuffleMode.SEQUENTIAL, null );
				handled = false;
				break;

			case R.id.shuffle_mode_on:
				setShuffleMode( Playlist.ShuffleMode.SHUFFLE, null );
				handled = false;
				break;

			case R.id.stop:
				if ( audioService != null ) startService( new Intent( audioService.getStopAction(), null, this, audioService.getClass() ) );
				handled = true;
				break;

			default:
				handled = false;
				break;
		}

		if (!handled) return super.onOptionsItemSelected( item );

		return true;
	}

	/**
	 * Ticks the submenu entries that match the modes in preferences rather than the playlist's
	 * fields. An unrecognised repeat mode leaves "off" ticked.
	 */
	@Override
	public boolean onPrepareOptionsMenu( Menu menu )
	{
		MenuItem miShuffleMode = menu.findItem( R.id.shuffle_mode );
		if (miShuffleMode != null)
		{
			SubMenu submenu = miShuffleMode.getSubMenu();
			if (submenu != null)
			{
				MenuItem shuffleOptionItem = submenu.findItem( getSavedShuffleMode() == Playlist.ShuffleMode.SEQUENTIAL ? R.id.shuffle_mode_off : R.id.shuffle_mode_on );
				if (shuffleOptionItem != null) shuffleOptionItem.setChecked( true );
			}
		}

		MenuItem miRepeatMode = menu.findItem( R.id.repeat_mode );
		if (miRepeatMode != null)
		{
			SubMenu submenu = miRepeatMode.getSubMenu();
			if (submenu != null)
			{
				int selectedOptionId = R.id.repeat_mode_off;
				switch ( getSavedRepeatMode() )
				{
					case OFF:
						selectedOptionId = R.id.repeat_mode_off;
						break;

					case ONE_TRACK:
						selectedOptionId = R.id.repeat_mode_single;
						break;

					case ALL_TRACKS:
						selectedOptionId = R.id.repeat_mode_all;
						break;

					default:
						break;
				}

				MenuItem repeatOptionItem = submenu.findItem( selectedOptionId );
				if (repeatOptionItem != null) repeatOptionItem.setChecked( true );
			}
		}

		return super.onPrepareOptionsMenu( menu );
	}

	@Override
	public void onClick(View v)
	{
		if (v == null) return;

		switch (v.getId())
		{
			// Shuffle toggles between two states. Repeat cycles OFF → ONE_TRACK → ALL_TRACKS →
			// OFF, and each step shows a toast naming the new mode.
			case R.id.indicator_shuffle:
				if ( getSavedShuffleMode() == Playlist.ShuffleMode.SEQUENTIAL )
				{
					setShuffleMode( Playlist.ShuffleMode.SHUFFLE, getString( R.string.audio_shuffle_is_on ) );
				}
				else
				{
					setShuffleMode( Playlist.ShuffleMode.SEQUENTIAL, getString( R.string.audio_shuffle_is_off ) );
				}
				break;

			case R.id.indicator_repeat:
				Playlist.RepeatMode repeatMode = getSavedRepeatMode();
				switch ( repeatMode )
				{
					case OFF:
						setRepeatMode( Playlist.RepeatMode.ONE_TRACK, getString( R.string.repeating_current_song ) );
						break;

					case ONE_TRACK:
						setRepeatMode( Playlist.RepeatMode.ALL_TRACKS, getString( R.string.repeating_all_songs ) );
						break;

					case ALL_TRACKS:
						setRepeatMode( Playlist.RepeatMode.OFF, getString( R.string.repeat_is_off ) );
						break;

					default:
						break;
				}
				break;

			// Hands this playlist to the service and asks it to play the current index from the
			// start, or index 0 when there is no playlist. Nothing happens before the service is
			// connected.
			case R.id.play:
				if ( audioService != null )
				{
					audioService.setPlaylist(this.playlist);
					audioService.startPosition = 0;

					startService
					(
						new Intent( audioService.getPlayAction(), null, this, audioService.getClass() )
							.putExtra( "com.ixtavio.pro.pubgringtonesfree.extra.TRACK_INDEX", (this.playlist != null ? this.playlist.getCurrentIndex() : 0) )
							.putExtra( "com.ixtavio.pro.pubgringtonesfree.extra.PLAYER_TYPE", 0 )
					);

					getEventName();
					getActivityTitleForAnalytics();
				}
				break;

			case R.id.pause:
				if ( audioService != null ) startService( new Intent( audioService.getPauseAction(), null, this, audioService.getClass() ) );
				break;

			case R.id.stop:
				if ( audioService != null ) startService( new Intent( audioService.getStopAction(), null, this, audioService.getClass() ) );
				break;

			// If the service is playing this playlist, prev and next go to the service. Otherwise
			// only the playlist's selection moves and the list redraws, with no playback.
			case R.id.prev:
				if (isPlayingPlaylist())
				{
					startService( new Intent( audioService.getPreviousAction(), null, this, audioService.getClass() ) );
				}
				else
				{
					if (playlist != null)
					{
						playlist.previous();

						RecyclerView.Adapter adapter = recyclerView.getAdapter();
						if (adapter != null) adapter.notifyDataSetChanged();
					}
					else Toast.makeText( this, R.string.error_no_playlist, Toast.LENGTH_LONG ).show();
				}
				break;

			case R.id.next:
				if (isPlayingPlaylist())
				{
					startService( new Intent( audioService.getNextAction(), null, this, audioService.getClass() ) );
				}
				else
				{
					if (playlist != null)
					{
						playlist.advance( Playlist.AdvanceReason.MANUAL );

						RecyclerView.Adapter adapter = recyclerView.getAdapter();
						if (adapter != null) adapter.notifyDataSetChanged();
					}
					else Toast.makeText( this, R.string.error_no_playlist, Toast.LENGTH_LONG ).show();
				}
				break;

			default:
				break;
		}
	}

	/**
	 * Each context-menu entry uses its group id for the action and its item id for the track
	 * index, and onContextItemSelected decodes both. Groups: 6 info, 1 ringtone (only with
	 * telephony), 2 notification, 3 alarm, 4 share. An invalid index adds no entries.
	 */
	@Override
	public final void onCreateItemContextMenu( ContextMenu menu, int index )
	{
		if (this.playlist != null && this.playlist.isValidIndex(index))
		{
			AudioItem audioItem = this.playlist.getItem(index);
			if (audioItem != null)
			{
				menu.setHeaderTitle( audioItem.title );

				menu.add( 6, index, 0, R.string.audio_context_menu_track_info );
			}
			else menu.setHeaderTitle( R.string.audio_context_menu_title );

			if (this.allowRingtone && hasTelephony())
			{
				menu.add( 1, index, 0, R.string.audio_context_menu_ringtone );
			}
			if (this.allowNotificationSound)
			{
				menu.add( 2, index, 0, R.string.audio_context_menu_notification_sound );
			}
			if (this.allowAlarmSound)
			{
				menu.add( 3, index, 0, R.string.audio_context_menu_alarm_sound );
			}
			if (this.allowShare)
			{
				menu.add( 4, index, 0, R.string.audio_context_menu_share );
			}
		}
	}

	@Override
	public boolean onContextItemSelected( MenuItem item )
	{
		// Item ids carry the track index, so -1 means no track and goes straight to super.
		int itemId = item.getItemId();
		if (itemId != -1)
		{
			switch ( item.getGroupId() )
			{
				// Groups 1 to 3 double as request codes. Example: choosing alarm on track 5 on API
				// 23+ without write access runs requestWriteSettingsPermission(3, 5), then the
				// settings screen, then onActivityResult(50), then requestStoragePermission(3, 5),
				// then setAsRingtoneOrSound(5, TYPE_ALARM). true is returned even when the feature
				// flag is off.
				case 1:
					if (this.allowRingtone)
					{
						if ( canWriteSettings() )
						{
							requestStoragePermission( 1, itemId );
						}
						else
						{
							requestWriteSettingsPermission( 1, itemId );
						}
					}
					return true;

				case 2:
					if (this.allowNotificationSound)
					{
						if ( canWriteSettings() )
						{
							requestStoragePermission( 2, itemId );
						}
						else
						{
							requestWriteSettingsPermission( 2, itemId );
						}
					}
					return true;

				case 3:
					if (this.allowAlarmSound)
					{
						if ( canWriteSettings() )
						{
							requestStoragePermission( 3, itemId );
						}
						else
						{
							requestWriteSettingsPermission( 3, itemId );
						}
					}
					return true;

				case 4:
					// Builds the share text for the chosen row the same way as the menu Share path
					// does when nothing is playing, with the app label as fallback. A missing
					// playlist or item shows a toast instead.
					if (this.allowShare)
					{
						Intent shareIntent = null;

						if (this.playlist != null)
						{
							AudioItem audioItem = this.playlist.getItem(itemId);
							if (audioItem != null)
							{
								String audioTitle = describeNowPlaying( audioItem );
								if (audioTitle.length() == 0) audioTitle = getString( R.string.listening_to, AppResources.getLabel(this, this.themeColor) );

								shareIntent = new Intent( Intent.ACTION_SEND );
								shareIntent.setType( "text/plain" );
								shareIntent.putExtra( Intent.EXTRA_TEXT, audioTitle );
							}
							else Toast.makeText( this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG ).show();
						}
						else Toast.makeText( this, R.string.error_no_playlist, Toast.LENGTH_LONG ).show();

						if (shareIntent != null)
						{
							startActivity( shareIntent );
						}
					}
					return true;

				// Records the item and shows the progress dialog. onPrepareDialog(3) then starts
				// the fetch that fills the info dialog.
				case 6:
					if (this.playlist != null)
					{
						AudioItem audioItem = this.playlist.getItem(itemId);
						if (audioItem != null)
						{
							audioItem.source.isLive();

							pendingItem = audioItem;
							showDialog( 3 );
						}
					}
					return true;

				// Download-then-play for items that can be downloaded and are not live. The cache
				// service fires pendingIntent when the download finishes. That starts PLAY on this
				// index, carrying a nested PendingIntent that reloads this playlist's JSON file.
				// Separate IdGenerator request codes keep the two PendingIntents from matching
				// each other or earlier ones.
				case 11:
					if (this.playlist != null)
					{
						AudioItem audioItem = this.playlist.getItem(itemId);
						if (audioItem != null && audioItem.isDownloadable() && !audioItem.source.isLive())
						{
							int playIndex = itemId;

							int requestCode = IdGenerator.next();
							Playlist p = this.playlist;
							String title = audioItem.title;

							Intent playIntent = new Intent( "com.ixtavio.pro.pubgringtonesfree.audio.action.PLAY", null, this, AudioService.class )
								.putExtra( "com.ixtavio.pro.pubgringtonesfree.extra.TRACK_INDEX", playIndex )
								.putExtra( "com.ixtavio.pro.pubgringtonesfree.extra.PLAYER_TYPE", 0 )
							;
							if (p != null) playIntent.putExtra( "com.ixtavio.pro.pubgringtonesfree.extra.PLAYLIST_ID", p.id );
							playIntent.putExtra( "com.ixtavio.pro.pubgringtonesfree.extra.PLAYLIST_MANAGER_PREFIX", Audio476125_PlaylistManager.getActionPrefix() );
							if (title != null && !title.isEmpty()) playIntent.putExtra( "com.ixtavio.pro.pubgringtonesfree.extra.TITLE", title );

							Intent loadPlaylistIntent = Audio476125_PlaylistManager.createLoadIntent( this, "Audio476125_playlist.json" );
							playIntent.putExtra( "com.ixtavio.pro.pubgringtonesfree.extra.PLAYLIST_LOAD_INTENT", PendingIntent.getService( this, IdGenerator.next(), loadPlaylistIntent, 0 ) );

							PendingIntent pendingIntent = PendingIntent.getService( this, requestCode, playIntent, 0 );
							if (pendingIntent != null)
							{
								// A bound cache service is called directly. Otherwise the same
								// request is sent as a started DOWNLOAD intent with autoplay set
								// to true.
								if ( this.audioCacheService != null )
								{
									this.audioCacheService.download( audioItem.uri, false, true, pendingIntent );
								}
								else
								{
									startService
									(
										new Intent( "com.ixtavio.pro.pubgringtonesfree.AudioCache.action.DOWNLOAD", null, this.getApplicationContext(), AudioCacheService.class )
											.putExtra( "com.ixtavio.pro.pubgringtonesfree.extra.FROM_URI", audioItem.uri )
											.putExtra( "com.ixtavio.pro.pubgringtonesfree.extra.AUTOPLAY", true )
											.putExtra( "com.ixtavio.pro.pubgringtonesfree.extra.AUTOPLAY_INTENT", pendingIntent )
									);
								}

								getEventName();
								getActivityTitleForAnalytics();
							}
							else Toast.makeText( this, R.string.error_unable_to_start_audio_service, Toast.LENGTH_LONG ).show();
						}
					}
					return true;

				// Queues a download with no autoplay, through the bound service if there is one
				// and otherwise through a started intent.
				case 12:
					if (this.playlist != null)
					{
						AudioItem audioItem = this.playlist.getItem(itemId);
						if (audioItem != null && audioItem.isDownloadable() && !audioItem.source.isLive())
						{
							if ( this.audioCacheService != null )
							{
								this.audioCacheService.enqueueDownload( audioItem.uri );
							}
							else
							{
								startService
								(
									new Intent( "com.ixtavio.pro.pubgringtonesfree.AudioCache.action.DOWNLOAD", null, this.getApplicationContext(), AudioCacheService.class )
										.putExtra( "com.ixtavio.pro.pubgringtonesfree.extra.FROM_URI", audioItem.uri )
										.putExtra( "com.ixtavio.pro.pubgringtonesfree.extra.AUTOPLAY", false )
								);
							}
						}
					}
					return true;

				// Cancelling needs the bound cache service. There is no fallback intent for it.
				case 13:
					if (this.playlist != null && this.audioCacheService != null)
					{
						AudioItem audioItem = this.playlist.getItem(itemId);
						if (audioItem != null)
						{
							this.audioCacheService.cancelDownload( audioItem.uri );
						}
					}
					return true;

				case 14:
				case 15:
					playTrackAt(itemId);

					getEventName();
					getActivityTitleForAnalytics();
					return true;

				// Pause and stop act only when the row is the current track of the playlist the
				// service is playing. Both reset startPosition and turn autoplay off first.
				case 16:
					if ( this.audioService != null && this.playlist != null && this.playlist.matches(this.audioService.getPlaylist()) && this.playlist.getCurrentIndex() == itemId )
					{
						this.audioService.startPosition = 0;
						this.audioService.setAutoPlay( false );

						startService( new Intent( this.audioService.getPauseAction(), null, this, this.audioService.getClass() ) );
					}
					return true;

				case 17:
					if ( this.audioService != null && this.playlist != null && this.playlist.matches(this.audioService.getPlaylist()) && this.playlist.getCurrentIndex() == itemId )
					{
						this.audioService.startPosition = 0;
						this.audioService.setAutoPlay( false );

						startService( new Intent( this.audioService.getStopAction(), null, this, this.audioService.getClass() ) );
					}
					return true;

				// Resets a row's saved progress. For the current track the service also seeks to
				// 0. The cache progress for the row's URI is reset when the cache service is
				// bound, and the list redraws only if something changed.
				case 18:
					if (this.audioService != null && this.playlist != null)
					{
						boolean notifyDataSetChanged = false;

						if ( this.playlist.matches(this.audioService.getPlaylist()) && this.playlist.getCurrentIndex() == itemId )
						{
							this.audioService.startPosition = 0;
							this.audioService.setAutoPlay( false );

							this.audioService.seekTo( 0 );

							if ( this.audioCacheService != null )
							{
								this.audioCacheService.setProgress2( playlist.getUri(itemId), 0 );
							}

							notifyDataSetChanged = true;
						}
						else
						{
							if ( this.audioCacheService != null )
							{
								this.audioCacheService.setProgress2( playlist.getUri(itemId), 0 );
								notifyDataSetChanged = true;
							}
						}

						if (notifyDataSetChanged)
						{
							RecyclerView.Adapter adapter = recyclerView.getAdapter();
							if (adapter != null)
							{
								adapter.notifyDataSetChanged();
							}
						}
					}
					return true;

				// Deletes the cached file for the row's URI, directly or through a started DELETE
				// intent.
				case 19:
					if (this.playlist != null)
					{
						AudioItem audioItem = this.playlist.getItem(itemId);
						if ( audioItem != null )
						{
							if ( this.audioCacheService != null )
							{
								this.audioCacheService.deleteFile( audioItem.uri );
							}
							else
							{
								startService
								(
									new Intent( "com.ixtavio.pro.pubgringtonesfree.AudioCache.action.DELETE", null, this.getApplicationContext(), AudioCacheService.class )
										.putExtra( "com.ixtavio.pro.pubgringtonesfree.extra.FROM_URI", audioItem.uri )
								);
							}
						}
					}
					return true;

				default:
					break;
			}
		}

		return super.onContextItemSelected( item );
	}

	/**
	 * Returns "audio_event": the lower-cased "Audio" plus "_event".
	 */
	private static String getEventName()
	{
		return "Audio".toLowerCase() + "_event";
	}

	/**
	 * Seeds every allow* flag below, so one static switches all the context-menu actions together.
	 */
	private static boolean enabled = true;
	private static AndromoActivity.ParentChecker themeChecker = new AndromoActivity.ParentChecker();

	/**
	 * -1 means no theme colour yet. onCreate resolves it.
	 */
	int themeColor = -1;
	private int toolbarColor;

	/**
	 * These flags decide which context-menu entries are added, and are checked again when an entry
	 * is chosen.
	 */
	private boolean allowRingtone = enabled;
	private boolean allowNotificationSound = enabled;
	private boolean allowAlarmSound = enabled;
	private boolean allowShare = enabled;

	private boolean allowShareMenu = enabled;
	/**
	 * True when the resource playlist needs expanding through the playlist manager. It is saved
	 * across recreation in the Bundle.
	 */
	private boolean playlistExpandable;
	private boolean autoPlayPending;
	private boolean retainingConfig;

	protected RecyclerView recyclerView;
    protected LinearLayoutManager layoutManager;
	/**
	 * Null until the options menu is built, and also when the refresh item was removed.
	 * updateRefreshAction then defers through progressPending.
	 */
	private MenuItem refreshMenuItem;
	private boolean progressPending;
	private boolean needRefreshAction;
	/**
	 * Current phase of the pause blink. It actually toggles the current-time label, not the title.
	 */
	private boolean trackTitleVisible = false;
	/**
	 * Last title text, recorded even while the view is missing, so the title can be restored after
	 * recreation.
	 */
	private String statusText;
	/**
	 * Track index to start once ready. -1 means none.
	 */
	private int autoPlayTrack = -1;
	private int displayRotation = -1;
	private Playlist playlist;
	boolean showingTrackInfo;
	/**
	 * -1 in either field means no ringtone request is in progress.
	 */
	private int pendingRequestCode = -1;
	private int pendingRingtoneType = -1;

	private ServiceConnection playerConnection = new ServiceConnection() // Class for interacting with the main interface of the service.
	{
		// Takes the service from the binder's reference, then refreshes the controls and starts
		// the blink if this playlist is paused. An empty service is given our playlist without
		// autoplay. A matching one is adopted, together with the adapter, so the activity and the
		// service share one instance.
		@Override public void onServiceConnected( ComponentName className, IBinder service )
		{
			ServiceBinder binder = (ServiceBinder) service;
			audioService = (AudioService) binder.serviceReference.get();

			serviceBound = true;

			bindPlayerUi();

			if ( audioService != null && isPlayingPlaylist() )
			{
				if ( audioService.getPlayerState() == AudioService.PlayerState.Paused )
				{
					if (blinkHelper != null) blinkHelper.start();
				}
			}

			if (playlist != null && audioService != null)
			{
				Playlist servicePlaylist = audioService.getPlaylist();
				if (servicePlaylist == null || servicePlaylist.size() == 0)
				{
					audioService.setPlaylist( playlist );
					audioService.startPosition = 0;
					audioService.setAutoPlay( false );
				}
				else if (playlist.matches(servicePlaylist))
				{
					playlist = servicePlaylist;
					audioService.startPosition = 0;
					audioService.setAutoPlay( false );

					PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
					if (adapter != null)
					{
						adapter.setPlaylist( servicePlaylist );
					}
				}

				// Autoplay is allowed only when the service is idle, or paused on another
				// playlist, so a user's paused session on this list is not restarted. An explicit
				// track wins over the first-track default. Both flags are cleared whether or not
				// playback started.
				boolean canAutoPlay = !audioService.isActive() || (audioService.isPaused() && !playlist.matches(audioService.getPlaylist()));
				if (autoPlayTrack >= 0)
				{
					if (canAutoPlay)
					{
						playTrackAt( autoPlayTrack );
					}
					autoPlayTrack = -1;
					autoPlayPending = false;
				}
				else if (autoPlayPending)
				{
					if (canAutoPlay)
					{
						playTrackAt( 0 );
					}
					autoPlayPending = false;
				}
			}

			updateShuffleIndicator( getSavedShuffleMode() );
			updateRepeatIndicator( getSavedRepeatMode() );
		}

		// Only the flag is cleared. The audioService reference stays until onDestroy.
		@Override public void onServiceDisconnected( ComponentName className )
		{
			serviceBound = false;
		}
	};

	private ServiceConnection cacheConnection = new ServiceConnection() //Class for interacting with the main interface of the service.
	{
		// The service writes to audio_cache.dat and merges in the static copy shipped in the
		// assets. A sync then reconciles its records with the playlist.
		@Override public void onServiceConnected( ComponentName className, IBinder service )
		{
			ServiceBinder binder = (ServiceBinder) service;
			audioCacheService = (AudioCacheService) binder.serviceReference.get();

			cacheBound = true;

			audioCacheService.setCurrentFileName( "audio_cache.dat" );

			// Load / merge our cache database with our static copy in the assets
			audioCacheService.loadAndMerge( "Audio476125_cache.dat" );
			startCacheSync();
		}

		@Override public void onServiceDisconnected( ComponentName className )
		{
			// Clears the flag so the next onStart binds again.
			cacheBound = false;

			cacheHelper = null;
		}
	};

	/**
	 * Each tick flips the current-time label's visibility, making it blink while paused.
	 * stopTimeBlink halts it and leaves the label visible.
	 */
	private BlinkTimer blinkHelper = new BlinkTimer( new Runnable()
	{
		@Override public void run()
		{
			if (currentTimeView != null)
			{
				currentTimeView.setVisibility( trackTitleVisible ? View.VISIBLE : View.INVISIBLE );
				trackTitleVisible = !trackTitleVisible;
			}
		}
	} );

	/**
	 * Runs on the seek bar's message queue and reposts itself every 1000 ms only while the service
	 * is playing. A null service or seekBar, as after onStop, ends the chain. A position of -1
	 * means unknown, so the label shows "0:00".
	 */
	private Runnable progressUpdater = new Runnable()
	{
		@Override public void run()
		{
			if ( audioService == null || seekBar == null ) return;

			int pos = audioService.getPosition();
			if ( pos != -1 )
			{
				seekBar.setProgress(pos);
				setCurrentTimeText( TimeFormatter.format(pos) );
			}
			else
			{
				seekBar.setProgress(pos);
				setCurrentTimeText("0:00");
			}

			if ( audioService.isPlaying() ) // Only continue to update the progress bar if we are playing
			{
				seekBar.postDelayed( progressUpdater, 1000L );
			}
		}
	};

	private SeekBar	seekBar;
	private TextView currentTimeView, totalTimeView, trackTitleView;
	private ImageButton playButton, pauseButton;
	/**
	 * Default until onStart reads the preference.
	 */
	private PlayerType playerType = PlayerType.STREAM;
	private AudioService audioService;
	private AudioCacheService audioCacheService;
	private boolean cacheBound;
	private CacheHelper cacheHelper;
	private CacheSyncTask cacheTask;
	/**
	 * Used by the background fetch callbacks to post dialog and toast work back to the main
	 * thread.
	 */
	private final Handler handler = new Handler();
	private boolean serviceBound = false;
	/**
	 * True from bindService until the connection is made or the activity stops. It stops duplicate
	 * binds in onStart.
	 */
	private boolean serviceBinding = false;
	/**
	 * Tints used until applyThemeColors computes them from the theme.
	 */
	private int activeColor = 0xdfffffff, inactiveColor = 0xdfffffff;

	private AudioServiceReceiver audioServiceReceiver;
	private SetRingtoneReceiver setRingtoneReceiver;
	private PlaylistManagerReceiver playlistManagerReceiver;
	private LocalBroadcastManager localBroadcastManager;
    /**
     * One reused toast, so quick mode changes replace each other rather than queue up.
     */
    private Toast toast = null;

	/**
	 * The item is read through the adapter's getItem at pos, so this needs the adapter in place.
	 * It hands the playlist to the service and starts PLAY at pos from position 0. The title view
	 * is forgotten so the next title update finds it again. If the binding has dropped, it binds
	 * again with the play intent, otherwise it refreshes the controls. Without a connected service
	 * it only moves the selection.
	 */
	private void playTrackAt( final int pos )
	{
		if (playlist != null) playlist.setCurrentIndex( pos );

		PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
		AudioItem audioItem = adapter != null ? (AudioItem) adapter.getItem( pos ) : null;
		if ( audioItem != null )
		{
			if (audioService != null)
			{
				audioService.setPlaylist(playlist);
				audioService.startPosition = 0;
				audioService.setAutoPlay( false );

				Intent playIntent = new Intent( audioService.getPlayAction(), null, Audio476125.this, audioService.getClass() );
				playIntent.putExtra( "com.ixtavio.pro.pubgringtonesfree.extra.TRACK_INDEX", pos );
				startService( playIntent );

				trackTitleView = null;

				if (!serviceBound)
				{
					serviceBinding = true;
					bindService( playIntent, playerConnection, Context.BIND_AUTO_CREATE );
				}
				else bindPlayerUi();
			}
		}
	}

	private void bindPlayerUi()
	{
		seekBar = (SeekBar) findViewById( R.id.seekbar );
		// Without a seek bar, for example while the controls stub is absent, the UI is not touched
		// at all.
		if (seekBar == null) return;

		if (audioService != null && isPlayingPlaylist())
		{
			seekBar.setEnabled( true );

			// The seek bar's range is the track duration, and the title is replaced only when no
			// view is cached or the status is empty or "no track", so an error or stream text is
			// kept. Duration -1 means unknown and shows "0:00". The progress loop starts only
			// while playing.
			if ( audioService.hasTrack() )
            {
				seekBar.setMax( audioService.getDuration() );

				if ( trackTitleView == null || statusText == null || statusText.equals( getString( R.string.no_track ) ) )
				{
					setTrackTitleText( audioService.getTrackTitle() );
				}

                int pos = audioService.getPosition();
				if ( pos != -1 )
                {
                    seekBar.setProgress( pos );
                    setCurrentTimeText( TimeFormatter.format(pos) );
                }
                else
				{
					seekBar.setProgress( 0 );
					setCurrentTimeText( "0:00" );
				}

                int dur = audioService.getDuration();
                if ( dur != -1 )
                {
                    setTotalTimeText( TimeFormatter.format(dur) );
                }
                else
				{
					setTotalTimeText( "0:00" );
				}

				if ( audioService.isPlaying() ) // Only continue to update the progress bar if we are playing
                {
                    seekBar.postDelayed( progressUpdater, 1000L );
                }
			}
            else
            {
				seekBar.setProgress( 0 );
			}

			// Only drags made by the user seek, and only while the service is playing this
			// playlist. The time label follows the thumb either way.
			seekBar.setOnSeekBarChangeListener
			(
				new SeekBar.OnSeekBarChangeListener()
				{
					@Override public void onProgressChanged( SeekBar seekBar, int progress, boolean fromUser )
					{
                        if ( !fromUser || audioService == null ) return;

						if ( isPlayingPlaylist() ) audioService.seekTo( progress );

                        setCurrentTimeText( TimeFormatter.format(progress) );
					}

					@Override public void onStartTrackingTouch( SeekBar seekBar ) {}

					@Override public void onStopTrackingTouch(SeekBar seekBar) {}
				}
			);

			updatePlayPauseButtons( audioService.isPlaying() );
		}
		else
		{
			// Clear it
			seekBar.setEnabled( false );
			seekBar.setProgress( 0 );

			updatePlayPauseButtons( false );

			setCurrentTimeText( "0:00" );
			setTotalTimeText( "0:00" );

			setTrackTitleText( getString( R.string.no_track ) );

			stopTimeBlink();

			RecyclerView.Adapter adapter = recyclerView.getAdapter();
			if (adapter != null)
			{
				adapter.notifyDataSetChanged();
			}
		}
	}

	/**
	 * -1 reads the tint from the toolbar theme. If that attribute is missing, activeColor keeps
	 * its earlier value. The inactive tint is the theme's contrast colour, or the active one when
	 * there is no theme. SRC_IN keeps each icon's shape and replaces its colour. Shuffle and
	 * repeat start inactive until their indicators update.
	 */
	private void applyThemeColors( int color )
	{
		if (color == -1)
		{
			int toolbarTheme = ThemeUtils.resolveThemeResId( this, R.attr.toolbar_theme );
			if (toolbarTheme != 0)
			{
				color = ThemeUtils.readColor( ThemeUtils.themeFor( this, toolbarTheme ) );
				this.activeColor = color;
			}
		}
		else
		{
			this.activeColor = color;
		}

		this.inactiveColor = this.activeColor;
		int toolbarTheme = ThemeUtils.resolveThemeResId( this, R.attr.toolbar_theme );
		if (toolbarTheme != 0)
		{
			this.inactiveColor = ThemeUtils.contrastColor( ThemeUtils.themeFor( this, toolbarTheme ), this.activeColor );
		}

		ImageView playView = (ImageView) findViewById( R.id.play );
		if (playView != null) playView.setColorFilter( this.activeColor, PorterDuff.Mode.SRC_IN );

		ImageView pauseView = (ImageView) findViewById( R.id.pause );
		if (pauseView != null) pauseView.setColorFilter( this.activeColor, PorterDuff.Mode.SRC_IN );

		TextView titleView = (TextView) findViewById( R.id.track_title );
		if (titleView != null) titleView.setTextColor( this.activeColor );

		TextView currentView = (TextView) findViewById( R.id.time_current );
		if (currentView != null) currentView.setTextColor( this.activeColor );

		ImageView prevView = (ImageView) findViewById( R.id.prev );
		if (prevView != null) prevView.setColorFilter( this.activeColor, PorterDuff.Mode.SRC_IN );

		ImageView nextView = (ImageView) findViewById( R.id.next );
		if (nextView != null) nextView.setColorFilter( this.activeColor, PorterDuff.Mode.SRC_IN );

		ImageView shuffleView = (ImageView) findViewById( R.id.indicator_shuffle );
		if (shuffleView != null) shuffleView.setColorFilter( this.inactiveColor, PorterDuff.Mode.SRC_IN );

		ImageView repeatView = (ImageView) findViewById( R.id.indicator_repeat );
		if (repeatView != null) repeatView.setColorFilter( this.inactiveColor, PorterDuff.Mode.SRC_IN );

		TextView totalView = (TextView) findViewById( R.id.time_total );
		if (totalView != null) totalView.setTextColor( this.activeColor );
	}

	/**
	 * Both time setters find their view on first use and cache it. Calls made before the controls
	 * exist are ignored.
	 */
	private void setCurrentTimeText( String s )
	{
		if ( currentTimeView == null )
		{
			currentTimeView = (TextView) findViewById( R.id.time_current );
		}

		if (currentTimeView != null)
		{
			currentTimeView.setText(s);
		}
	}

	private void setTotalTimeText( String s )
	{
		if ( totalTimeView == null )
		{
			totalTimeView = (TextView) findViewById( R.id.time_total );
		}

		if (totalTimeView != null)
		{
			totalTimeView.setText(s);
		}
	}

	private void stopTimeBlink()
	{
		// Does nothing before the label has been found, because blinking only ever changes a label
		// that already exists.
		if ( blinkHelper == null || currentTimeView == null ) return;

		blinkHelper.stop();
		currentTimeView.setVisibility(View.VISIBLE);
	}

	private void updatePlayPauseButtons( boolean isPlaying )
	{
		// The pause button shows only when the service is playing this playlist. Exactly one of
		// play and pause is visible.
		isPlaying = isPlaying && isPlayingPlaylist();

		if ( playButton == null )
		{
			playButton = (ImageButton) findViewById( R.id.play );
		}

		if ( playButton != null )
		{
			if ( isPlaying )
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
			if ( isPlaying )
			{
				pauseButton.setVisibility( View.VISIBLE );
			}
			else
			{
				pauseButton.setVisibility( View.GONE );
			}
		}
	}

	private void showToast( String s )
	{
		// Null or empty messages are ignored, so callers can pass null to skip the toast.
		if (s != null && s.length() > 0)
		{
			if (this.toast == null)
			{
				this.toast = Toast.makeText( this, "", Toast.LENGTH_SHORT );
			}

			if ( this.toast != null )
			{
				this.toast.setText(s);
				this.toast.show();
			}
		}
	}

	@Override
	protected void onPrepareDialog( int id, Dialog dialog )
	{
		super.onPrepareDialog( id, dialog );

		switch (id)
		{
			// Refills the info dialog from the cached fields. Each optional section (heading,
			// divider, text) is hidden when its value is empty, and the title falls back to a "no
			// title" string.
			case 2:
				if ( this.showingTrackInfo && this.trackInfoView != null )
				{
					TextView titleText = (TextView) this.trackInfoView.findViewById( R.id.title_text );
					if (titleText != null)
					{
						titleText.setText( (this.trackInfoTitle != null && this.trackInfoTitle.length() > 0) ? this.trackInfoTitle : getString( R.string.track_has_no_title ) );
					}

					View artistHeading = this.trackInfoView.findViewById( R.id.artist_heading );
					View artistLine = this.trackInfoView.findViewById( R.id.artist_line );
					TextView artistText = (TextView) this.trackInfoView.findViewById( R.id.artist_text );
					if ( this.trackInfoArtist != null && this.trackInfoArtist.length() > 0 )
					{
						if ( artistHeading != null ) artistHeading.setVisibility( View.VISIBLE );
						if ( artistLine != null ) artistLine.setVisibility( View.VISIBLE );
						if ( artistText != null )
						{
							artistText.setText( this.trackInfoArtist );
							artistText.setVisibility( View.VISIBLE );
						}
					}
					else
					{
						if ( artistHeading != null ) artistHeading.setVisibility( View.GONE );
						if ( artistLine != null ) artistLine.setVisibility( View.GONE );
						if ( artistText != null ) artistText.setVisibility( View.GONE );
					}

					View albumHeading = this.trackInfoView.findViewById( R.id.album_heading );
					View albumLine = this.trackInfoView.findViewById( R.id.album_line );
					TextView albumText = (TextView) this.trackInfoView.findViewById( R.id.album_text );
					if ( this.trackInfoAlbum != null && this.trackInfoAlbum.length() > 0 )
					{
						if ( albumHeading != null ) albumHeading.setVisibility( View.VISIBLE );
						if ( albumLine != null ) albumLine.setVisibility( View.VISIBLE );
						if ( albumText != null )
						{
							albumText.setText( this.trackInfoAlbum );
							albumText.setVisibility( View.VISIBLE );
						}
					}
					else
					{
						if ( albumHeading != null ) albumHeading.setVisibility( View.GONE );
						if ( albumLine != null ) albumLine.setVisibility( View.GONE );
						if ( albumText != null ) albumText.setVisibility( View.GONE );
					}

					View yearHeading = this.trackInfoView.findViewById( R.id.year_heading );
					View yearLine = this.trackInfoView.findViewById( R.id.year_line );
					TextView yearText = (TextView) this.trackInfoView.findViewById( R.id.year_text );
					if ( this.trackInfoYear != null && this.trackInfoYear.length() > 0 )
					{
						if ( yearHeading != null ) yearHeading.setVisibility( View.VISIBLE );
						if ( yearLine != null ) yearLine.setVisibility( View.VISIBLE );
						if ( yearText != null )
						{
							yearText.setText( this.trackInfoYear );
							yearText.setVisibility( View.VISIBLE );
						}
					}
					else
					{
						if ( yearHeading != null ) yearHeading.setVisibility( View.GONE );
						if ( yearLine != null ) yearLine.setVisibility( View.GONE );
						if ( yearText != null ) yearText.setVisibility( View.GONE );
					}

					View shoutcastHeading = this.trackInfoView.findViewById( R.id.shoutcast_heading );
					View shoutcastLine = this.trackInfoView.findViewById( R.id.shoutcast_line );
					TextView shoutcastText = (TextView) this.trackInfoView.findViewById( R.id.shoutcast_text );
					if ( this.trackInfoShoutcast != null && this.trackInfoShoutcast.length() > 0 )
					{
						if ( shoutcastHeading != null ) shoutcastHeading.setVisibility( View.VISIBLE );
						if ( shoutcastLine != null ) shoutcastLine.setVisibility( View.VISIBLE );
						if ( shoutcastText != null )
						{
							shoutcastText.setText( this.trackInfoShoutcast );
							shoutcastText.setVisibility( View.VISIBLE );
						}
					}
					else
					{
						if ( shoutcastHeading != null ) shoutcastHeading.setVisibility( View.GONE );
						if ( shoutcastLine != null ) shoutcastLine.setVisibility( View.GONE );
						if ( shoutcastText != null ) shoutcastText.setVisibility( View.GONE );
					}

					View descriptionHeading = this.trackInfoView.findViewById( R.id.description_heading );
					View descriptionLine = this.trackInfoView.findViewById( R.id.description_line );
					TextView descriptionText = (TextView) this.trackInfoView.findViewById( R.id.description_text );
					if ( this.trackInfoDescription != null && this.trackInfoDescription.length() > 0 )
					{
						if ( descriptionHeading != null ) descriptionHeading.setVisibility( View.VISIBLE );
						if ( descriptionLine != null ) descriptionLine.setVisibility( View.VISIBLE );
						if ( descriptionText != null )
						{
							descriptionText.setText( this.trackInfoDescription );
							descriptionText.setVisibility( View.VISIBLE );

							final ScrollView scrollView = (ScrollView) this.trackInfoView.findViewById( R.id.scrollview );
							if ( scrollView != null)
							{
								// Posted so the scroll runs after the dialog has laid out its
								// content. Scrolling before layout would have nothing to move.
								scrollView.post
								(
									new Runnable()
									{
										@Override public void run()
										{
											scrollView.scrollTo( 0, trackInfoScrollY );
										}
									}
								);
							}
						}
					}
					else
					{
						if ( descriptionHeading != null ) descriptionHeading.setVisibility( View.GONE );
						if ( descriptionLine != null ) descriptionLine.setVisibility( View.GONE );
						if ( descriptionText != null ) descriptionText.setVisibility( View.GONE );
					}
				}
				break;

			// Starts the fetch for pendingItem. A live stream runs HtmlFetchTask for station
			// details unless its URI equals lastErrorHtml, in which case the dialog opens with
			// empty info, and both callbacks go to showTrackInfoDialog. Other items read tags from
			// a local asset or a remote URL.
			case 3:
				if (this.pendingItem != null)
				{
					final AudioItem audioItem = this.pendingItem;
					if (audioItem.source.isLive())
					{
						if ( isDifferentFromLastHtml( audioItem.uri ) )
						{
							this.pendingItem = audioItem;

							HtmlFetchTask.ResponseCallback htmlFetchListener = new HtmlFetchTask.ResponseCallback()
							{
								@Override public void onResponseReady( ShoutcastInfo shoutcastInfo )
								{
									showTrackInfoDialog( audioItem, shoutcastInfo );
								}
								@Override public void onResponseError( int errorCode ) { showTrackInfoDialog( audioItem, ShoutcastInfo.empty() ); }
							};

							HtmlFetchTask htmlFetchTask = new HtmlFetchTask( htmlFetchListener );
							this.metadataTask = htmlFetchTask;
							htmlFetchTask.execute( new String[]{ audioItem.uri } );
						}
						else showTrackInfoDialog( audioItem, ShoutcastInfo.empty() );
					}
					else
					{
						this.pendingItem = audioItem;

						MediaMetadataTaskCallback metadataListener = new MediaMetadataTaskCallback()
						{
							// Empty tag values fall back to the item's own title and description.
							// The stream block is cleared because this is not a live item.
							@Override public void onMetadataReceived( final String title, final String artist, final String album, final String year, final String description )
							{
								metadataTask = null;
								pendingItem = null;

								handler.post
								(
									new Runnable()
									{
										@Override public void run()
										{
											removeDialog( 3 );

											trackInfoTitle = (title != null && title.length() > 0) ? title : audioItem.title;
											trackInfoShoutcast = "";
											trackInfoArtist = artist;
											trackInfoAlbum = album;
											trackInfoYear = year;
											trackInfoDescription = (description != null && description.length() > 0) ? description : audioItem.description;
											trackInfoScrollY = 0;

											showingTrackInfo = true;
											showDialog( 2 );
										}
									}
								);
							}

							@Override public void onIOException( IOException e )
							{
								metadataTask = null;
								pendingItem = null;

								handler.post
								(
									new Runnable()
									{
										@Override public void run()
										{
											Toast.makeText
											(
												Audio476125.this,
												getString( R.string.error_metadata_reader, audioItem.title ),
												Toast.LENGTH_LONG
											).show();

											removeDialog( 3 );
										}
									}
								);
							}
						};

						String url;
						// Assets are opened relative to the playlist folder. For example, uri
						// "a.mp3" in folder "tones" becomes "tones/a.mp3". If opening fails, the
						// task is dropped, a toast is shown and the progress dialog closes.
						if ( audioItem.isLocal() )
						{
							AssetMetadataTask assetMetadataTask = new AssetMetadataTask( metadataListener );
							this.metadataTask = assetMetadataTask;

							try
							{
								url = audioItem.uri;
								String folderName = playlist != null ? playlist.folder : null;
								if ( folderName != null && !"".equals( folderName ) )
								{
									url = folderName + "/" + url;
								}

								AssetFileDescriptor assetFileDescriptor = getAssets().openFd( url );

								assetMetadataTask.execute( new AssetFileDescriptor[]{ assetFileDescriptor } );
							}
							catch (IOException e)
							{
								e.printStackTrace();
								this.metadataTask = null;
								this.pendingItem = null;

								if (this.handler != null)
								{
									this.handler.post
									(
										new Runnable()
										{
											@Override public void run()
											{
												Toast.makeText
												(
													Audio476125.this,
													getString( R.string.error_metadata_reader, audioItem.title ),
													Toast.LENGTH_LONG
												).show();

												removeDialog( 3 );
											}
										}
									);
								}
							}
						}
						else
						{
							RemoteMetadataTask remoteMetadataTask = new RemoteMetadataTask( metadataListener );
							this.metadataTask = remoteMetadataTask;
							remoteMetadataTask.execute( new String[]{ audioItem.uri } );
						}
					}
				}
				else if ( this.handler != null )
				{
					this.handler.post
					(
						new Runnable()
						{
							@Override public void run()
							{
								Toast.makeText
								(
									Audio476125.this,
									getString( R.string.error_metadata_reader, "[no item]" ),
									Toast.LENGTH_LONG
								).show();

								removeDialog( 3 );
							}
						}
					);
				}
				break;

			default:
				break;
		}
	}

	/**
	 * Receives the two SetRingtoneService broadcasts. Both branches have empty bodies, so neither
	 * result changes the screen.
	 */
	public class SetRingtoneReceiver extends BroadcastReceiver
	{
		@Override public void onReceive( Context context, Intent intent )
		{
			String action = intent.getAction();

			if ( "com.ixtavio.pro.pubgringtonesfree.SetRingtoneService.RINGTONE_SET".equals(action) )
			{
			}
			else if ( "com.ixtavio.pro.pubgringtonesfree.SetRingtoneService.ERROR".equals(action) )
			{
			}
		}
	}

	public class AudioServiceReceiver extends BroadcastReceiver
	{
		@Override public void onReceive( Context context, Intent intent )
		{
			String action = intent.getAction();

			// Broadcasts are ignored unless the service is playing this playlist, so another
			// list's playback does not move these controls.
			if ( !isPlayingPlaylist() ) return;

			if ( "com.ixtavio.pro.pubgringtonesfree.broadcast.STATE_CHANGED".equals(action) )
			{
				// The STATE extra must hold a PlayerState constant name, because valueOf rejects
				// anything else. Every state change also starts a fresh cache sync so the row
				// badges follow playback.
				startCacheSync();
				AudioService.PlayerState state = AudioService.PlayerState.valueOf( intent.getStringExtra( "com.ixtavio.pro.pubgringtonesfree.extra.STATE" ) );
				intent.getIntExtra( "com.ixtavio.pro.pubgringtonesfree.extra.PLAYER_TYPE", 0 );
				switch (state)
				{
					// Stopped resets position and buttons and ends the blink. It blanks the title
					// unless it already shows "no track".
					case Stopped:
						if ( seekBar == null )
						{
							seekBar = (SeekBar) findViewById( R.id.seekbar );
						}

						if ( seekBar != null ) seekBar.setProgress(0);
						setCurrentTimeText("0:00");
						updatePlayPauseButtons(false);
						stopTimeBlink();
						if (Audio476125.this.statusText != null && !Audio476125.this.statusText.equals( getString( R.string.no_track ) ))
						{
							setTrackTitleText("");
						}
						break;

					// Preparing shows the new title and the pause button at once, before audio
					// starts.
					case Preparing:
						if ( audioService != null )
						{
							setTrackTitleText(audioService.getTrackTitle());
						}
						updatePlayPauseButtons(true);
						stopTimeBlink();
						if ( seekBar != null ) seekBar.setProgress(0);
						setCurrentTimeText("0:00");
						break;

					case Playing:
						bindPlayerUi();
						updatePlayPauseButtons(true);
						stopTimeBlink();
						break;

					case Paused:
						updatePlayPauseButtons(false);
						if (blinkHelper != null) blinkHelper.start();
						break;

					default:
						break;
				}

				// Every state change redraws the list so the rows reflect the new state.
				RecyclerView.Adapter adapter = recyclerView.getAdapter();
				if (adapter != null) adapter.notifyDataSetChanged();
			}
			else if ( "com.ixtavio.pro.pubgringtonesfree.broadcast.POSITION_CHANGED".equals(action) )
			{
				if ( seekBar != null )
				{
					int newTime = intent.getIntExtra( "com.ixtavio.pro.pubgringtonesfree.extra.SEEK_POSITION", 0 );
					seekBar.setProgress(newTime);
					setCurrentTimeText( TimeFormatter.format(newTime) );
				}
			}
			else if ( "com.ixtavio.pro.pubgringtonesfree.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action) )
			{
				// An empty text becomes "no track". While stopped, an arriving text is blanked if
				// a title is already shown, which keeps the stopped display empty.
				String nowPlaying = intent.getStringExtra( "com.ixtavio.pro.pubgringtonesfree.extra.NOW_PLAYING_TEXT" );
				if ( nowPlaying == null || nowPlaying.length() == 0 )
				{
					nowPlaying = getString( R.string.no_track );
				}
				else if (audioService != null && audioService.getPlayerState() == AudioService.PlayerState.Stopped)
				{
					if ( Audio476125.this.statusText != null && !Audio476125.this.statusText.equals( getString( R.string.no_track ) ) )
					{
						nowPlaying = "";
					}
				}

				setTrackTitleText(nowPlaying);
			}
			else if ( "com.ixtavio.pro.pubgringtonesfree.broadcast.TRACK_CHANGED".equals(action) )
			{
			}
			else if ( "com.ixtavio.pro.pubgringtonesfree.broadcast.ERROR".equals(action) )
			{
				String errorMessage = intent.getStringExtra( "com.ixtavio.pro.pubgringtonesfree.extra.ERROR_MESSAGE" );
				if ( errorMessage != null ) setTrackTitleText( errorMessage );
			}
		}
	}

	/**
	 * Empty receiver: onReceive ignores every intent.
	 */
	public class AudioCacheServiceReceiver extends BroadcastReceiver
	{
		@Override public void onReceive( Context context, Intent intent )
		{
		}
	}

	public class PlaylistManagerReceiver extends BroadcastReceiver
	{
		@Override public void onReceive( Context context, Intent intent )
		{
			String action = intent.getAction();

			if ( "com.ixtavio.pro.pubgringtonesfree.Audio476125.PlaylistManager.broadcast.PLAYLIST_LOADED".equals( action ) )
			{
				// Measured before the playlist field is replaced: true when the service has no
				// playlist or is on the old list, so the new list can follow it to the service.
				boolean wasServicePlaying = audioService != null && (audioService.getPlaylist() == null || audioService.getPlaylist().matches(playlist));

				Playlist.RepeatMode repeatMode = getSavedRepeatMode();
				Playlist.ShuffleMode shuffleMode = getSavedShuffleMode();

				Playlist p = Audio476125_PlaylistManager.getCurrentPlaylist();
				if (p != null)
				{
					playlist = p;

					// The saved modes override any modes stored in the loaded file.
					playlist.repeatMode = repeatMode;
					playlist.shuffleMode = shuffleMode;

					mergeServicePlaylist( playlist );

					refreshList();

					updateShuffleIndicator( getSavedShuffleMode() );
					updateRepeatIndicator( getSavedRepeatMode() );

					// Writes the merged list back so the saved file keeps the current index and
					// modes.
					savePlaylist();

					if (wasServicePlaying)
					{
						audioService.setPlaylist( playlist );
						audioService.startPosition = 0;
					}

					bindPlayerUi();

					if ( audioService != null && isPlayingPlaylist() )
					{
						if ( audioService.getPlayerState() == AudioService.PlayerState.Paused )
						{
							if (blinkHelper != null) blinkHelper.start();
						}
					}
				}
			}
			else if ( "com.ixtavio.pro.pubgringtonesfree.Audio476125.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals( action ) )
			{
				// No usable saved copy, so the list is rebuilt from the resource arrays.
				expandPlaylist();
			}
			else if ( "com.ixtavio.pro.pubgringtonesfree.Audio476125.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals( action ) )
			{
				// Same handoff as LOADED, but without saving, because expandPlaylist already asked
				// for SAVE_AFTER_EXPANDING. It also ends the refresh progress.
				boolean wasServicePlaying = audioService != null && (audioService.getPlaylist() == null || audioService.getPlaylist().matches(playlist));

				Playlist.RepeatMode repeatMode = getSavedRepeatMode();
				Playlist.ShuffleMode shuffleMode = getSavedShuffleMode();

				Playlist p = Audio476125_PlaylistManager.getCurrentPlaylist();
				if (p != null)
				{
					playlist = p;

					playlist.repeatMode = repeatMode;
					playlist.shuffleMode = shuffleMode;

					mergeServicePlaylist( playlist );

					refreshList();

					updateShuffleIndicator( getSavedShuffleMode() );
					updateRepeatIndicator( getSavedRepeatMode() );

					if (wasServicePlaying)
					{
						audioService.setPlaylist( playlist );
						audioService.startPosition = 0;
					}
				}

				hideRefreshAction();
			}
			else if ( "com.ixtavio.pro.pubgringtonesfree.Audio476125.PlaylistManager.broadcast.PLAYLIST_SAVED".equals( action ) )
			{
			}
			else if ( "com.ixtavio.pro.pubgringtonesfree.Audio476125.PlaylistManager.broadcast.ERROR".equals( action ) )
			{
				// Only an expansion error affects the screen, by ending the refresh progress.
				// Saving and loading errors are ignored.
				String s = intent.getStringExtra( "com.ixtavio.pro.pubgringtonesfree.PlaylistManager.extra.STATUS" );
				if (s != null)
				{
					PlaylistStatus playlistStatus = PlaylistStatus.valueOf(s);
					switch ( playlistStatus )
					{
						case ERROR_SAVING:
						case ERROR_LOADING:
							break;

						case ERROR_EXPANDING:
							hideRefreshAction();
							break;

						default:
							break;
					}
				}
			}
		}
	}

	// Hands the newly loaded playlist to the service, keeping the service's current track where possible
	private void mergeServicePlaylist( Playlist newPlaylist )
	{
		// Callers have already set the playlist field to newPlaylist. If the service's playlist is
		// a different list that also fails matches against newPlaylist, nothing is handed over.
		// Otherwise the service's current track is located in the new list. Example: the service
		// plays index 3 and an insert moved that track to 4, so the item at 3 differs, indexOf
		// finds 4, and setCurrentIndex(4) is applied.
		if (audioService != null && newPlaylist != null)
		{
			Playlist servicePlaylist = audioService.getPlaylist();
			if (servicePlaylist != null)
			{
				Playlist.isDebugEnabled();
				if (!servicePlaylist.isSameAs( playlist ))
				{
					if (!servicePlaylist.matches( newPlaylist )) return;

					int index = servicePlaylist.getCurrentIndex();
					if (index == -1 || !AudioItem.isSame( newPlaylist.getItem(index), audioService.getCurrentItem() ))
					{
						AudioItem audioItem = audioService.getCurrentItem();
						if (audioItem != null)
						{
							index = newPlaylist.indexOf( audioItem );
							if (index == -1) index = newPlaylist.indexOfUri( audioItem.uri );
						}
						else index = -1;
					}

					if ( newPlaylist.isValidIndex(index) ) newPlaylist.setCurrentIndex( index );
				}

				// The new list takes the service's player state so the rows draw the correct
				// playing or paused badge.
				newPlaylist.playerState = audioService.getPlayerState();
			}

			audioService.setPlaylist( newPlaylist );
			audioService.startPosition = 0;
		}
	}

	/**
	 * The manager replies with PLAYLIST_LOADED, or PLAYLIST_NOT_LOADED when it cannot use the file
	 * within the given age.
	 */
	private void loadPlaylistIfStale( long maxAgeMS )
	{
		Intent intent = new Intent( "com.ixtavio.pro.pubgringtonesfree.Audio476125.PlaylistManager.action.LOAD", null, this, Audio476125_PlaylistManager.class );
		intent.putExtra( "com.ixtavio.pro.pubgringtonesfree.PlaylistManager.extra.FILENAME", "Audio476125_playlist.json" );
		intent.putExtra( "com.ixtavio.pro.pubgringtonesfree.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAgeMS );
		startService( intent );
	}

	private void savePlaylist()
	{
		// The intent names only the file. The playlist to write is published through
		// setCurrentPlaylist before the service starts.
		Intent intent = new Intent( "com.ixtavio.pro.pubgringtonesfree.Audio476125.PlaylistManager.action.SAVE", null, this, Audio476125_PlaylistManager.class )
			.putExtra( "com.ixtavio.pro.pubgringtonesfree.PlaylistManager.extra.FILENAME", "Audio476125_playlist.json" )
		;

		Audio476125_PlaylistManager.setCurrentPlaylist( this.playlist );

		startService( intent );
	}

	/**
	 * The expander gets no resource arrays here. Their ids travel in the intent instead, and the
	 * manager fills the list and saves it afterwards. The result arrives as PLAYLIST_EXPANDED, and
	 * until then the refresh action shows progress.
	 */
	private void expandPlaylist()
	{
		final Intent intent = new Intent( "com.ixtavio.pro.pubgringtonesfree.Audio476125.PlaylistManager.action.EXPAND", null, this.getApplicationContext(), Audio476125_PlaylistManager.class );

		Playlist.PlaylistExpander playlistExpander = new Playlist.PlaylistExpander( this );
		playlistExpander.playlistKey = "Audio476125/playlist_906522_714185_476125";
		playlistExpander.mode = Playlist.ExpandMode.AUTOMATIC;
		playlistExpander.shuffleMode = getSavedShuffleMode();
		playlistExpander.repeatMode = getSavedRepeatMode();
		playlistExpander.owner = getClass().getName();
		Playlist p = playlistExpander.build();

		Audio476125_PlaylistManager.setCurrentPlaylist( p );
		intent.putExtra( "com.ixtavio.pro.pubgringtonesfree.PlaylistManager.extra.FILES_RES_ID", R.array.Audio476125_track_files );
		intent.putExtra( "com.ixtavio.pro.pubgringtonesfree.PlaylistManager.extra.TITLES_RES_ID", R.array.Audio476125_track_titles );
		intent.putExtra( "com.ixtavio.pro.pubgringtonesfree.PlaylistManager.extra.DESCRIPTIONS_RES_ID", R.array.Audio476125_track_descriptions );
		intent.putExtra( "com.ixtavio.pro.pubgringtonesfree.PlaylistManager.extra.TRACK_TYPES_RES_ID", R.array.Audio476125_track_types );
		intent.putExtra( "com.ixtavio.pro.pubgringtonesfree.PlaylistManager.extra.FILENAME", "Audio476125_playlist.json" );
		intent.putExtra( "com.ixtavio.pro.pubgringtonesfree.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
		startService( intent );

		updateRefreshAction();
	}

	private void savePlaybackState()
	{
		if (this.layoutManager != null)
		{
			// Remember position in list
			int curIndex = this.layoutManager.findFirstCompletelyVisibleItemPosition();
			if (curIndex == -1) curIndex = 0;

			final SharedPreferences preferences = getPreferences( MODE_PRIVATE );
			if ( preferences != null )
			{
				final SharedPreferences.Editor prefsEditor = preferences.edit();
				if ( prefsEditor != null )
				{
					prefsEditor.putInt( "listIndex", curIndex );

					if ( this.playlist != null )
					{
						prefsEditor.putString( "playerState", this.playlist.playerState.name());
						prefsEditor.putInt( "currentTrack", this.playlist.getCurrentIndex() );
					}

					prefsEditor.commit();
				}
			}
		}
	}

	/**
	 * Creates the adapter on the first call and otherwise swaps its playlist. It then scrolls to
	 * the saved row and applies the same autoplay rule as onServiceConnected. Without a connected
	 * service the autoplay flags stay set for onServiceConnected to use.
	 */
	private void refreshList()
	{
		if (recyclerView == null) return;

		if ( recyclerView.getAdapter() == null )
		{
			recyclerView.setAdapter( new PlaylistAdapter( this, this, this, playlist, R.layout.audio_list_row_audio476125 ));
		}
		else
		{
			PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
			if (adapter != null)
			{
				adapter.setPlaylist( this.playlist );
			}
		}

		final SharedPreferences preferences = getPreferences( MODE_PRIVATE );
		if ( preferences != null )
		{
			final int savedIndex = preferences.getInt( "listIndex", 0 );

			if ( layoutManager != null) layoutManager.scrollToPosition( savedIndex );
		}

		if ( this.playlist != null && audioService != null)
		{
			if ( this.autoPlayTrack >= 0 )
			{
				boolean wasServicePlaying = this.playlist.matches( audioService.getPlaylist() );
				if ( !audioService.isActive() || (audioService.isPaused() && (!wasServicePlaying)) )
				{
					playTrackAt( this.autoPlayTrack );
				}

				this.autoPlayTrack = -1;
			}
			else
			{
				if ( !this.autoPlayPending ) return;

				boolean wasServicePlaying = this.playlist.matches( audioService.getPlaylist() );
				if ( !audioService.isActive() || (audioService.isPaused() && (!wasServicePlaying)) )
				{
					playTrackAt(0);
				}
			}

			this.autoPlayPending = false;
		}
	}

	/**
	 * A named preferences file for the shuffle and repeat modes, separate from getPreferences,
	 * which holds list position and player state.
	 */
	private static final String PREFS_NAME = "com.ixtavio.pro.pubgringtonesfree.AudioActivity";
	private static final String PLAYLIST_MODE_PREF = "PLAYLIST_MODE";
	private static final String REPEAT_MODE_PREF = "REPEAT_MODE";

	private SharedPreferences getAppPreferences()
	{
		return getSharedPreferences( PREFS_NAME, 0 );
	}

	/**
	 * Preferences default to OFF. The stored string must be a RepeatMode name, because valueOf
	 * rejects others. The playlist, then the service, then OFF are used only when no preferences
	 * object is available.
	 */
	private Playlist.RepeatMode getSavedRepeatMode()
	{
		Playlist.RepeatMode repeatMode = null;

		SharedPreferences preferences = getAppPreferences();
		if ( preferences != null ) repeatMode = Playlist.RepeatMode.valueOf( preferences.getString( REPEAT_MODE_PREF, Playlist.RepeatMode.OFF.name() ) );

		if (repeatMode == null)
		{
			if (playlist != null) return playlist.repeatMode;

			if (audioService != null) return audioService.getRepeatMode();

			repeatMode = Playlist.RepeatMode.OFF;
		}

		return repeatMode;
	}

	/**
	 * Same lookup order as getSavedRepeatMode, with SEQUENTIAL as the default.
	 */
	private Playlist.ShuffleMode getSavedShuffleMode()
	{
		Playlist.ShuffleMode playlistMode = null;

		SharedPreferences preferences = getAppPreferences();
		if ( preferences != null ) playlistMode = Playlist.ShuffleMode.valueOf( preferences.getString( PLAYLIST_MODE_PREF, Playlist.ShuffleMode.SEQUENTIAL.name() ) );

		if (playlistMode == null)
		{
			if (playlist != null) return playlist.shuffleMode;

			if (audioService != null) return audioService.getShuffleMode();

			playlistMode = Playlist.ShuffleMode.SEQUENTIAL;
		}

		return playlistMode;
	}

	/**
	 * Applies the mode to the service and the playlist, updates the icon, persists the mode, and
	 * shows the optional toast.
	 */
	private void setRepeatMode( Playlist.RepeatMode repeatMode, String s )
	{
		if ( audioService != null ) audioService.setRepeatMode(repeatMode);
		if (playlist != null) playlist.repeatMode = repeatMode;

		updateRepeatIndicator( repeatMode );

		SharedPreferences preferences = getAppPreferences();
		if ( preferences != null )
		{
			SharedPreferences.Editor prefsEdit = preferences.edit();
			if ( prefsEdit != null )
			{
				prefsEdit.putString( REPEAT_MODE_PREF, repeatMode.name() );
				prefsEdit.commit();
			}
		}

		if (s != null && s.length() > 0) showToast( s );
	}

	/**
	 * Turning shuffle on reorders our playlist. The service's playlist is shuffled too only when
	 * isSameAs says it differs from ours, so a shared list is not shuffled twice. Switching to
	 * SEQUENTIAL records the mode without reordering anything here.
	 */
	private void setShuffleMode( Playlist.ShuffleMode playlistMode, String s )
	{
		if (playlist != null)
		{
			playlist.shuffleMode = playlistMode;
			if ( playlistMode == Playlist.ShuffleMode.SHUFFLE ) playlist.shuffle();
		}

		Playlist servicePlaylist;
		if (audioService != null) servicePlaylist = audioService.getPlaylist();
		else servicePlaylist = null;

		if (servicePlaylist != null)
		{
			servicePlaylist.shuffleMode = playlistMode;
			if ( playlistMode == Playlist.ShuffleMode.SHUFFLE )
			{
				if ( (playlist != null) ? (!servicePlaylist.isSameAs(playlist)) : true )
				{
					servicePlaylist.shuffle();
				}
			}
		}

		updateShuffleIndicator( playlistMode );

		SharedPreferences preferences = getAppPreferences();
		if ( preferences != null )
		{
			SharedPreferences.Editor prefsEdit = preferences.edit();
			if ( prefsEdit != null )
			{
				prefsEdit.putString( PLAYLIST_MODE_PREF, playlistMode.name() );
				prefsEdit.commit();
			}
		}

		if (s != null && s.length() > 0) showToast( s );
	}

	/**
	 * SHUFFLE only changes the tint to active. The other modes restore the shuffle icon with the
	 * inactive tint.
	 */
	private void updateShuffleIndicator( Playlist.ShuffleMode playlistMode )
	{
		ImageButton indicator = (ImageButton) findViewById( R.id.indicator_shuffle );
		if (indicator != null)
		{
			switch ( playlistMode )
			{
				case SHUFFLE:
					indicator.setColorFilter( this.activeColor, PorterDuff.Mode.SRC_IN );
					break;

				case SEQUENTIAL:
					indicator.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
					indicator.setColorFilter( this.inactiveColor, PorterDuff.Mode.SRC_IN );
					break;

				default:
					indicator.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
					indicator.setColorFilter( this.inactiveColor, PorterDuff.Mode.SRC_IN );
					break;
			}
		}
	}

	/**
	 * ONE_TRACK shows the repeat-one icon and ALL_TRACKS the repeat icon, both with the active
	 * tint. OFF and any other mode show the repeat icon with the inactive tint.
	 */
	private void updateRepeatIndicator( Playlist.RepeatMode repeatMode )
	{
		ImageView indicator = (ImageView) findViewById( R.id.indicator_repeat );
		if (indicator != null)
		{
			switch ( repeatMode )
			{
				case ONE_TRACK:
					indicator.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_one_black_24dp));
					indicator.setColorFilter( this.activeColor, PorterDuff.Mode.SRC_IN );
					break;

				case ALL_TRACKS:
					indicator.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
					indicator.setColorFilter(ThemeUtils.resolveColor(Audio476125.this, R.attr.colorPrimary));
					indicator.setColorFilter( this.activeColor, PorterDuff.Mode.SRC_IN );
					break;

				case OFF:
					indicator.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
					indicator.setColorFilter( this.inactiveColor, PorterDuff.Mode.SRC_IN );
					break;

				default:
					indicator.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
					indicator.setColorFilter( this.inactiveColor, PorterDuff.Mode.SRC_IN );
					break;
			}
		}
	}

	/**
	 * The common gate for acting on service state: it needs a connected service whose playlist
	 * matches ours.
	 */
	private boolean isPlayingPlaylist()
	{
		return this.audioService != null && this.playlist != null && this.playlist.matches(this.audioService.getPlaylist());
	}

	/**
	 * On API 23 and later, writing system settings such as the default ringtone needs a per-app
	 * grant. Earlier versions grant it at install, so the check returns true.
	 */
	private boolean canWriteSettings()
	{
		if (Build.VERSION.SDK_INT >= 23)
		{
			// Requires permission
			return Settings.System.canWrite( this );
		}
		else
		{
			return true;
		}
	}

	private boolean hasTelephony()
	{
		// A missing TelephonyManager counts as telephony. Only PHONE_TYPE_NONE, as on a Wi-Fi-only
		// tablet, returns false, which hides and rejects the ringtone option.
		TelephonyManager telephonyManager = (TelephonyManager) getSystemService( Context.TELEPHONY_SERVICE );
		return (telephonyManager == null || telephonyManager.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE);
	}

	/**
	 * Expands the refresh item's action view to show progress. Before the menu exists,
	 * progressPending records the request for onCreateOptionsMenu.
	 */
	private void updateRefreshAction()
	{
		if (this.refreshMenuItem != null)
		{
			MenuItemCompat.expandActionView( this.refreshMenuItem );
		}
		else
		{
			this.progressPending = true;
			return;
		}

		this.progressPending = false;
	}

	private void hideRefreshAction()
	{
		if (this.refreshMenuItem != null) MenuItemCompat.collapseActionView( this.refreshMenuItem );
		this.progressPending = false;
	}

	private void setTrackTitleText( String s )
	{
		this.statusText = s; // Note we set this variable even if the text view is null so we can defer setting the text until the service connection

		if ( this.trackTitleView == null )
		{
			this.trackTitleView = (TextView) findViewById( R.id.track_title );
		}

		if (this.trackTitleView != null)
		{
			this.trackTitleView.setText(s);
		}
	}

	@Override
	public final void onItemClick( int trackNo )
	{
		// Negative positions, such as -1 for no position, are ignored.
		if (trackNo < 0) return;

		playTrackAt( trackNo );

		getEventName();
		getActivityTitleForAnalytics();
	}

	/**
	 * Inflated by onCreateDialog(2). It is kept so onPrepareDialog can fill it and
	 * onSaveInstanceState can read its scroll offset.
	 */
	private View trackInfoView;

	/**
	 * The fetch in progress, if any. The progress-dialog cancel and onDestroy cancel it, and the
	 * result callbacks clear it.
	 */
	TrackInfoTask metadataTask;

	/**
	 * A null URL returns false, so a live item without a URI skips the HTML fetch.
	 */
	private boolean isDifferentFromLastHtml( String url )
	{
		return url != null && !url.equals( this.lastErrorHtml);
	}

	/**
	 * The stream fetch listeners end here. The work is posted to the handler, which was created on the
	 * main thread with the activity, so the dialog calls run on the UI thread. The task and
	 * pending item are cleared first, so onSaveInstanceState no longer saves a fetch in progress.
	 */
	private void showTrackInfoDialog( final AudioItem audioItem, final ShoutcastInfo shoutcastInfo )
	{
		this.metadataTask = null;
		this.pendingItem = null;

		if (handler != null)
		{
			handler.post
			(
				new Runnable()
				{
					@Override public void run()
					{
						removeDialog( 3 );

						// The info object is compared by reference with ShoutcastInfo.empty(). A
						// station name is appended after two line separators: title "Radio" and
						// station "Jazz" give "Radio", a blank line, then "Jazz". The stream block
						// lists online status, current and total listeners, peak, maximum and
						// bitrate.
						if (shoutcastInfo != null && shoutcastInfo != ShoutcastInfo.empty())
						{
							String crLf = System.getProperty( "line.separator" );

							trackInfoTitle= (shoutcastInfo.getStationName().length() > 0) ? audioItem.title + crLf + crLf + shoutcastInfo.getStationName() : audioItem.title;
							trackInfoShoutcast
							= getString( shoutcastInfo.online != 0 ? R.string.metadata_status_online : R.string.metadata_status_offline )
							+ crLf
							+ getString( R.string.metadata_current_listeners, shoutcastInfo.currentListeners, shoutcastInfo.totalListeners )
							+ crLf
							+ getString( R.string.metadata_peak_listeners, shoutcastInfo.peakListeners )
							+ crLf
							+ getString( R.string.metadata_max_listeners, shoutcastInfo.maxListeners )
							+ crLf
							+ getString( R.string.metadata_bitrate, shoutcastInfo.bitrate );
						}
						else
						{
							trackInfoTitle = audioItem.title;
							trackInfoShoutcast = "";
						}
						// Streams have no tag data, so artist, album and year are cleared so the
						// dialog hides those sections.
						trackInfoArtist = "";
						trackInfoAlbum = "";
						trackInfoYear = "";
						trackInfoDescription = audioItem.description;
						trackInfoScrollY = 0;

						showingTrackInfo = true;
						showDialog(2);

						isDifferentFromLastHtml( audioItem.uri );
					}
				}
			);
		}
	}

    /**
     * The item whose info is being fetched. It is saved in the Bundle while set.
     */
    AudioItem pendingItem;

	/**
	 * Restored from and saved to the Bundle. A live item whose URI equals it opens the info dialog
	 * without an HTML fetch.
	 */
	volatile String lastErrorHtml;

	/** Cancels a cache sync still running and starts a new one. */
	private void startCacheSync()
	{
		// cancel(true) may interrupt the old task, and its loop also checks isCancelled before
		// each item. owner must be set before execute because doInBackground reads it.
		if ( cacheTask != null )
		{
			cacheTask.cancel( true );
		}
		cacheTask = new CacheSyncTask();
		cacheTask.owner = this;
		cacheTask.execute();
	}

	/*
	 * Inner class CacheSyncTask
	 */
	final class CacheSyncTask extends AsyncTask<Object, Object, Object>
	{
		/**
		 * The activity whose playlist and services the task reads. startCacheSync sets it before
		 * execute.
		 */
		Audio476125 owner;

		/**
		 * Reconciles cache records with the playlist in the background. Kept items lose kept if
		 * their file is missing or caching is off. Downloaded items become kept if the file
		 * exists, otherwise they reset to NONE. Example: kept with a path but keep-cached disabled
		 * means allowCaching is false, so fileExists stays false, setKept(false) runs and changed
		 * is set.
		 */
		protected final Object doInBackground( Object[] params )
		{
			Playlist playlist = owner.playlist;
			AudioService audioService = owner.audioService;
			boolean changed = false;

			if ( playlist != null && owner.audioCacheService != null )
			{
				boolean allowCaching = CacheSettings.isKeepCached();
				boolean allowDownloadQueuing = CacheSettings.isAutoDownload();

				if ( audioService != null )
				{
					boolean servicePlaylistExists = playlist.matches( audioService.getPlaylist() );
					// When the service plays another list, AudioItem.empty() stands for "nothing
					// playing", so no row counts as the current one.
					AudioItem nowPlaying = servicePlaylistExists ? audioService.getCurrentItem() : AudioItem.empty();

					int len = playlist.size();
					for (int i = 0; i < len && !isCancelled(); i++)
					{
						AudioItem audioItem = playlist.getItem(i);
						if (audioItem == null) continue;

						String uri = audioItem.uri;

						boolean samePlayingItem;
						samePlayingItem = audioItem.isSameTrack( nowPlaying );

						if ( owner.audioCacheService.isTracked(uri) )
						{
							CacheItem cacheItem = owner.audioCacheService.getCacheItem(uri);

							if (cacheItem.kept)
							{
								boolean fileExists = false;
								if ( allowCaching && owner.audioCacheService != null && cacheItem.path != null && cacheItem.path.length() > 0)
								{
									File cacheRootDir = new File( owner.audioCacheService.getCachePath( cacheItem.path ) );
									if ( cacheRootDir.exists() ) fileExists = true;
								}

								if (!fileExists)
								{
									owner.audioCacheService.setKept( uri, false );
									changed = true;
								}
							}
							else
							{
								if ( cacheItem.state == CacheItem.CacheState.DOWNLOADED )
								{
									boolean fileExists = false;
									if ( allowCaching && owner.audioCacheService != null && cacheItem.path != null && cacheItem.path.length() > 0)
									{
										File cacheRootDir = new File( owner.audioCacheService.getCachePath( cacheItem.path ) );
										if ( cacheRootDir.exists() ) fileExists = true;
									}

									if (fileExists)
									{
										owner.audioCacheService.setKept( uri, true );
									}
									else
									{
										owner.audioCacheService.setStatus( uri, CacheItem.CacheState.NONE );
									}

									changed = true;
								}
							}

							CacheItem.CacheState cacheState = cacheItem.state;
							// Queued downloads are enqueued again only when auto-download is on.
							// Rows still marked PLAYING or STREAMING that are not the live current
							// item are set to STOPPED.
							if ( allowDownloadQueuing && cacheState == CacheItem.CacheState.QUEUED )
							{
								if ( audioItem.isDownloadable() && !audioItem.source.isLive() )
								{
									owner.audioCacheService.enqueueDownload( audioItem.uri );
								}
							}
							else if (( cacheState == CacheItem.CacheState.PLAYING || cacheState == CacheItem.CacheState.STREAMING ) && (!(servicePlaylistExists && samePlayingItem)) )
							{
								owner.audioCacheService.setStatus( uri, CacheItem.CacheState.STOPPED );

								changed = true;
							}
						}

						// The current item takes its badge from the service: STREAMING or PLAYING
						// while playing, PAUSED while paused. Any other state leaves the record
						// alone.
						if ( servicePlaylistExists && samePlayingItem )
						{
							boolean isPlaying = audioService.isPlaying();
							if ( isPlaying )
							{
								if ( audioService.isStreaming() )
								{
									owner.audioCacheService.setStatus( uri, CacheItem.CacheState.STREAMING );
								}
								else
								{
									owner.audioCacheService.setStatus( uri, CacheItem.CacheState.PLAYING );
								}

								changed = true;
							}
							else
							{
								boolean isPaused = audioService.isPaused();
								if ( isPaused )
								{
									owner.audioCacheService.setStatus( uri, CacheItem.CacheState.PAUSED );

									changed = true;
								}
							}
						}
					}
				}
				else
				{
					// Without a player service only the kept and downloaded checks run. A kept
					// item whose file still exists is skipped without setting changed.
					int len = playlist.size();
					for (int i = 0; i < len && !isCancelled(); i++)
					{
						AudioItem audioItem = playlist.getItem( i );
						if (audioItem == null) continue;

						String uri = audioItem.uri;

						if ( owner.audioCacheService.isTracked(uri) )
						{
							CacheItem cacheItem = owner.audioCacheService.getCacheItem(uri);

							if (cacheItem.kept)
							{
								boolean fileExists = false;
								if ( allowCaching && owner.audioCacheService != null && cacheItem.path != null && cacheItem.path.length() > 0)
								{
									File cacheRootDir = new File( owner.audioCacheService.getCachePath( cacheItem.path ) );
									if ( cacheRootDir.exists() ) fileExists = true;
								}

								if (!fileExists) owner.audioCacheService.setKept( uri, false );
								else continue;
							}
							else
							{
								if ( ! (cacheItem.state == CacheItem.CacheState.DOWNLOADED) ) continue;

								boolean fileExists = false;
								if ( allowCaching && owner.audioCacheService != null && cacheItem.path != null && cacheItem.path.length() > 0)
								{
									File cacheRootDir = new File( owner.audioCacheService.getCachePath( cacheItem.path ) );
									if ( cacheRootDir.exists() ) fileExists = true;
								}

								if (fileExists) owner.audioCacheService.setKept( uri, true );
								else owner.audioCacheService.setStatus( uri, CacheItem.CacheState.NONE );
							}

							changed = true;
						}
					}
				}
			}
			else if ( owner.playlist != null )
			{
				AudioCacheService cacheService = owner.audioCacheService;
			}

			return new Boolean( changed );
		}

		protected final void onCancelled()
		{
		}

		/**
		 * Runs on the main thread. The list redraws only when a record changed and the task was
		 * not cancelled.
		 */
		protected final void onPostExecute( Object o )
		{
			Boolean b = (Boolean) o;

			if ( !isCancelled() )
			{
				if ( b && owner.recyclerView != null )
				{
					RecyclerView.Adapter adapter = owner.recyclerView.getAdapter();
					if (adapter != null)
					{
						adapter.notifyDataSetChanged();
					}
				}
			}
		}
	}
}
