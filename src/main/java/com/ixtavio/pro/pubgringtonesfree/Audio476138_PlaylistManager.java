/*
 * Runs playlist load, expand and save requests on an IntentService worker thread, one intent at a
 * time, and reports each outcome as a local broadcast. onHandleIntent picks the work by intent
 * action. LOAD reads a file through Playlist.PlaylistLoader. EXPAND builds a new playlist from
 * string-array resources through Playlist.PlaylistExpander, and SAVE writes the current playlist.
 * The static loadedPlaylist links these steps: LOAD and EXPAND set it, and EXPAND and SAVE read
 * it, so those two need a playlist that was loaded earlier or set through setLoadedPlaylist. Each
 * step stores a PlaylistStatus in shared preferences, which the static is/read methods query from
 * other components, while CANCEL is acted on in onStartCommand so it can reach work that is
 * already running.
 */
package com.ixtavio.pro.pubgringtonesfree;

import android.app.IntentService;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;

import java.io.FileNotFoundException;
import java.io.IOException;

public class Audio476138_PlaylistManager extends IntentService	// Worker thread that loads, expands & saves playlists
{
	/**
	 * Static, so it outlives each service instance: a playlist from one LOAD stays available to a
	 * later EXPAND or SAVE and to getLoadedPlaylist callers.
	 */
	private static Playlist	loadedPlaylist;

	private android.support.v4.content.LocalBroadcastManager broadcastManager;
	/**
	 * Volatile because onHandleIntent writes these on the worker thread while onStartCommand and
	 * onDestroy read them on the main thread to cancel work.
	 */
	private volatile Playlist.PlaylistExpander playlistExpander;
	private volatile Playlist.PlaylistLoader playlistStore;
	private volatile PlaylistStatus status;
	
	/**
	 * Set by a CANCEL in onStartCommand and never cleared here, so it stays set for the rest of
	 * this service instance.
	 */
	private volatile boolean cancelled;

	
	public Audio476138_PlaylistManager()
	{
		super("Audio476138_PlaylistManager");
		// Held in memory only until the first setStatus call writes it to preferences.
		status = PlaylistStatus.UNKNOWN;
	}
	
	
	//**********************************************************************************************************************************************************************************
	static Intent createLoadIntent(	Context context,
									String filename )
	{
		Intent intent = new Intent( "com.ixtavio.pro.pubgringtonesfree.Audio476138.PlaylistManager.action.LOAD", null, context, Audio476138_PlaylistManager.class );
		intent.putExtra( "com.ixtavio.pro.pubgringtonesfree.PlaylistManager.extra.FILENAME", filename );
		// A max age of 0 turns off the staleness check in loadPlaylist. When the extra is missing,
		// onHandleIntent falls back to 86400000 ms (24 hours).
		intent.putExtra( "com.ixtavio.pro.pubgringtonesfree.PlaylistManager.extra.MAX_AGE_MILLISECS", 0L );
		return intent;
	}
	

	//**********************************************************************************************************************************************************************************
	private Playlist loadPlaylist(	String filename,
									long	maxAgeMillisecs )
	{
		// Returns a playlist only after a successful load that passes the age check; every other
		// path returns null. STALE, ERROR_LOADING or NOT_FOUND is set on failure, and a cancel
		// leaves the status unchanged.
		Playlist playlist = null;

		// Stored in the field rather than a local so onStartCommand and onDestroy can mark this
		// load as cancelled.
		playlistStore = new Playlist.PlaylistLoader();
		
		if ( playlistStore != null )
		{
			PlaylistStatus errorStatus = null;

			try
			{
				// Read before load, so the time spent reading the file is not counted in the
				// data's age.
				long currentTimeMillisecs = System.currentTimeMillis();
				playlistStore.load( this, filename );

				// If the loader was cancelled or hit an error, this returns null. A cancel leaves
				// the status as LOADING; an error sets ERROR_LOADING.
				if ( !playlistStore.isCancelled() && !playlistStore.hasFailed() )
				{
					long dataAgeMillisecs = (currentTimeMillisecs - playlistStore.timestamp);
					if ( maxAgeMillisecs > 0L )
					{
						// With maxAge 86400000 and data saved 90000000 ms ago, the age exceeds the
						// limit and the result is STALE. A negative age means the stored timestamp
						// is ahead of the clock, which is also treated as stale.
						if ( dataAgeMillisecs < 0L || dataAgeMillisecs > maxAgeMillisecs )
						{
							setStatus( PlaylistStatus.STALE );
							return null;
						}
					}
					
					playlist = playlistStore.toPlaylist( this );
					// FRESH is set before AudioService is told, so a status query made from that
					// callback already sees the load as done.
					setStatus( PlaylistStatus.FRESH );
					AudioService.onPlaylistLoaded(playlist);

					return playlist;
				}
				if ( playlistStore.hasFailed() )
					setStatus( PlaylistStatus.ERROR_LOADING );
				return playlist;
			}
			catch( FileNotFoundException exception )
			{
				// This catch comes before the IOException one because FileNotFoundException is a
				// subclass and would otherwise never be reached.
				errorStatus = PlaylistStatus.NOT_FOUND;
			}
			catch( IOException exception )
			{
				exception.printStackTrace();
				errorStatus = PlaylistStatus.ERROR_LOADING;
			}

			// Reached only from the two catch blocks, so errorStatus is always set here.
			setStatus( errorStatus );
		}
		
		return playlist;
	}


	/**
	 * Reads the status that the last setStatus call committed and returns UNKNOWN when none is
	 * stored. PlaylistStatus.valueOf throws if the stored name matches no constant.
	 */
	static PlaylistStatus readStatus( ContextWrapper context )
	{
		PlaylistStatus status = PlaylistStatus.UNKNOWN;
		SharedPreferences statusStore = context.getSharedPreferences( "com.ixtavio.pro.pubgringtonesfree.Audio476138.PlaylistManager", MODE_PRIVATE );
		
		if ( statusStore != null )
		{
			if ( statusStore.contains( "STATUS" ))
				status = PlaylistStatus.valueOf( statusStore.getString( "STATUS", PlaylistStatus.UNKNOWN.name() ));
		}
		return status;
	}


	//**********************************************************************************************************************************************************************************
	public static String getActionPrefix()
	{
		// Every action and broadcast name in this class starts with this string. The extra keys do
		// not, because they lack the Audio476138 segment.
		return "com.ixtavio.pro.pubgringtonesfree.Audio476138.PlaylistManager.";
	}


	//**********************************************************************************************************************************************************************************
	static void	setLoadedPlaylist( Playlist  playlist )
	{
		// Replaces the playlist that EXPAND and SAVE will use, without changing the status or
		// sending a broadcast.
		loadedPlaylist = playlist;
	}


	//**********************************************************************************************************************************************************************************
	private void savePlaylist(	Playlist playlist,
								String filename )
	{
		// Invalid input is rejected before any loader is created. It is reported as ERROR_SAVING
		// together with an ERROR broadcast.
		if ( playlist == null || filename == null || "".equals( filename ))
		{
			setStatus( PlaylistStatus.ERROR_SAVING );
			broadcastError( filename, null );
			return;
		}
		
		setStatus( PlaylistStatus.SAVING );
		// Kept in the field, but onDestroy skips cancelling it while the status is SAVING, so a
		// write in progress is not marked cancelled.
		playlistStore = new Playlist.PlaylistLoader( playlist );
		
		if ( playlistStore != null )
		{
			try
			{
				playlistStore.save(this, filename);
				// SAVED is stored before the broadcast, so a receiver that calls readStatus sees
				// the finished state.
				setStatus( PlaylistStatus.SAVED );
				Intent intent = new Intent();
				intent.setAction( "com.ixtavio.pro.pubgringtonesfree.Audio476138.PlaylistManager.broadcast.PLAYLIST_SAVED" );
				intent.addCategory( Intent.CATEGORY_DEFAULT );
				intent.putExtra( "com.ixtavio.pro.pubgringtonesfree.PlaylistManager.extra.FILENAME", filename );
				
				broadcastManager.sendBroadcast( intent );
			}
			catch( IOException exception )
			{
				exception.printStackTrace();
				setStatus( PlaylistStatus.ERROR_SAVING );
				broadcastError( filename, null );
				return;
			}
		}
	}


	//**********************************************************************************************************************************************************************************
	private void setStatus( PlaylistStatus status )
	{
		// The in-memory copy supplies the STATUS extra in broadcastError and in the not-loaded
		// broadcast.
		this.status = status;
		// Persisted so that other components can query the current state
		SharedPreferences sharedPrefs = getSharedPreferences( "com.ixtavio.pro.pubgringtonesfree.Audio476138.PlaylistManager", MODE_PRIVATE );
		
		if ( sharedPrefs != null )
		{
			SharedPreferences.Editor prefs = sharedPrefs.edit();
		
			if ( prefs != null )
			{
				prefs.putString( "STATUS", status.name() );
				// commit writes synchronously, so the new status is stored before the caller sends
				// any broadcast that reports it.
				prefs.commit();
			}
		}
	}


	//**********************************************************************************************************************************************************************************
	private void broadcastError(	String filename,
									String sessionId )
	{
		Intent intent = new Intent();
		intent.setAction( "com.ixtavio.pro.pubgringtonesfree.Audio476138.PlaylistManager.broadcast.ERROR" );
		intent.addCategory( Intent.CATEGORY_DEFAULT );
		// Sends whatever status is currently in memory, so every caller sets the error status
		// first and only then calls this.
		intent.putExtra( "com.ixtavio.pro.pubgringtonesfree.PlaylistManager.extra.STATUS", status.name() );
		
		if ( filename != null )
			intent.putExtra( "com.ixtavio.pro.pubgringtonesfree.PlaylistManager.extra.FILENAME", filename );
		
		if ( sessionId != null )
			intent.putExtra( "com.ixtavio.pro.pubgringtonesfree.PlaylistManager.extra.PLAYLIST_ID", sessionId );
		
		broadcastManager.sendBroadcast( intent );
	}


	//**********************************************************************************************************************************************************************************
	static Playlist getLoadedPlaylist()
	{
		return loadedPlaylist;
	}
	

	//**********************************************************************************************************************************************************************************
	static boolean isExpanding( ContextWrapper context )
	{
		return( readStatus( context ) == PlaylistStatus.EXPANDING );
	}
	

	//**********************************************************************************************************************************************************************************
	static boolean isLoading( ContextWrapper context )
	{
		PlaylistStatus status = readStatus( context );
		// EXPANDING counts as loading here and also as saving in isSaving, because an expand may
		// end in a save.
		return( status == PlaylistStatus.LOADING || status == PlaylistStatus.EXPANDING );
	}
	

	//**********************************************************************************************************************************************************************************
	static boolean isSaving( ContextWrapper context )
	{
		PlaylistStatus status = readStatus( context );
		return( status == PlaylistStatus.SAVING || status == PlaylistStatus.EXPANDING );
	}


	//**********************************************************************************************************************************************************************************
  	@Override
  	public void onCreate()
  	{
  		super.onCreate();
  		// Created before any intent is handled; every broadcast in this class depends on it.
  		broadcastManager = android.support.v4.content.LocalBroadcastManager.getInstance( this );
  	}


	//**********************************************************************************************************************************************************************************
  	@Override
  	public void onDestroy()
  	{
		// Marks the loader cancelled by setting its state directly, but only if it is still
		// loading or saving and the service is not in the SAVING status.
		if ( status != PlaylistStatus.SAVING && playlistStore != null )
		{
  			if ( playlistStore.isLoading() || playlistStore.isSaving() )
  				playlistStore.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
		}
		
		if ( playlistExpander != null )
		{
  			if ( playlistExpander.isPending() || playlistExpander.isRunning() )
  				playlistExpander.cancel();
		}
	
  		// Called last, after the running loader and expander have been marked cancelled.
  		super.onDestroy();
  	}


	//**********************************************************************************************************************************************************************************
 	@Override
	public int onStartCommand(	Intent intent,
								int startFlags, 
								int startId )
	{
		if ( intent != null )
		{
			final String action = intent.getAction();
			// onStartCommand runs on the main thread, so this flag and the direct cancels reach a
			// LOAD or EXPAND that the worker thread is running at that moment.
			if ( "com.ixtavio.pro.pubgringtonesfree.Audio476138.PlaylistManager.action.CANCEL".equals( action ))
			{
				cancelled = true;
				if ( playlistStore != null )
					playlistStore.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
				if ( playlistExpander != null )
					playlistExpander.cancel();
				stopSelf();
			}
		}
		// The CANCEL intent is still queued by super, and its onHandleIntent branch does nothing.
		return super.onStartCommand( intent, startFlags, startId );
	}

	
	//**********************************************************************************************************************************************************************************
	@Override
	protected void onHandleIntent( Intent intent )
	{
		if ( intent != null )
		{
			final String action = intent.getAction();
			
			if ( "com.ixtavio.pro.pubgringtonesfree.Audio476138.PlaylistManager.action.LOAD".equals( action ))
			{
				// LOADING is stored before the filename is checked, so even a rejected request
				// briefly shows as loading.
				setStatus( PlaylistStatus.LOADING );
				final String filename = intent.getStringExtra( "com.ixtavio.pro.pubgringtonesfree.PlaylistManager.extra.FILENAME" );
				final long maxAgeMillisecs = intent.getLongExtra( "com.ixtavio.pro.pubgringtonesfree.PlaylistManager.extra.MAX_AGE_MILLISECS", 86400000L );
				Playlist playlist = null;
				
				if ( filename == null || "".equals( filename ))
				{
					setStatus( PlaylistStatus.ERROR_LOADING );
					broadcastError( filename, null );
					return;
				}
				
				playlist = loadPlaylist( filename, maxAgeMillisecs );
				
				// Any of the three cancel signals wins over a successful load and overwrites the
				// FRESH status. The && checks bind before the ||, so a null loader or expander is
				// skipped.
				if ( cancelled || playlistStore != null && playlistStore.isCancelled() || playlistExpander != null && playlistExpander.isCancelled() )
				{
					setStatus( PlaylistStatus.CANCELLED_LOADING );
					broadcastError( filename, null );
					return;
				}
				
				if ( playlist != null )
				{
					if ( playlist != null )
					{
						Intent i = new Intent();
						i.setAction( "com.ixtavio.pro.pubgringtonesfree.Audio476138.PlaylistManager.broadcast.PLAYLIST_LOADED" );
						i.addCategory( Intent.CATEGORY_DEFAULT );
						// Published before the broadcast, so receivers that call getLoadedPlaylist
						// get this playlist.
						loadedPlaylist = playlist;
						i.putExtra( "com.ixtavio.pro.pubgringtonesfree.PlaylistManager.extra.FILENAME", filename );
						i.putExtra( "com.ixtavio.pro.pubgringtonesfree.PlaylistManager.extra.PLAYLIST_ID", playlist.id );
						
						broadcastManager.sendBroadcast( i );
					}
				}
				else
				{
					Intent i = new Intent();
					i.setAction( "com.ixtavio.pro.pubgringtonesfree.Audio476138.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED" );
					i.addCategory( Intent.CATEGORY_DEFAULT );
					// The status tells receivers why nothing was loaded: STALE, NOT_FOUND or
					// ERROR_LOADING.
					i.putExtra( "com.ixtavio.pro.pubgringtonesfree.PlaylistManager.extra.STATUS", status.name() );
					i.putExtra( "com.ixtavio.pro.pubgringtonesfree.PlaylistManager.extra.FILENAME", filename );
					
					broadcastManager.sendBroadcast( i );
					return;
				}
			}
			else if ( "com.ixtavio.pro.pubgringtonesfree.Audio476138.PlaylistManager.action.EXPAND".equals( action ))
			{
				setStatus( PlaylistStatus.EXPANDING );
				Playlist playlist = null;
				Playlist originalPlaylist = null;
				// EXPAND works on whatever playlist was last loaded, expanded or set; if there is
				// none, the result is ERROR_EXPANDING.
				originalPlaylist = loadedPlaylist;
				String sessionId = null;
				
				final int filesResId = intent.getIntExtra( "com.ixtavio.pro.pubgringtonesfree.PlaylistManager.extra.FILES_RES_ID", 0 );
				final int titlesResId = intent.getIntExtra( "com.ixtavio.pro.pubgringtonesfree.PlaylistManager.extra.TITLES_RES_ID", 0 );
				final int descriptionsResId = intent.getIntExtra( "com.ixtavio.pro.pubgringtonesfree.PlaylistManager.extra.DESCRIPTIONS_RES_ID", 0 );
				// A missing extra gives id 0, which Resources.getStringArray rejects with
				// Resources.NotFoundException.
				final int trackTypesResId = intent.getIntExtra( "com.ixtavio.pro.pubgringtonesfree.PlaylistManager.extra.TRACK_TYPES_RES_ID", 0 );
				final String filename = intent.getStringExtra( "com.ixtavio.pro.pubgringtonesfree.PlaylistManager.extra.FILENAME" );
				// Requires both the flag and a filename other than "". A null filename passes this
				// test, and savePlaylist then reports ERROR_SAVING.
				final boolean saveAfterExpanding = !"".equals( filename ) && intent.getBooleanExtra( "com.ixtavio.pro.pubgringtonesfree.PlaylistManager.extra.SAVE_AFTER_EXPANDING", false );

				if ( originalPlaylist == null )
				{
					setStatus( PlaylistStatus.ERROR_EXPANDING );
					broadcastError( null, null );
					return;
				}
				
				// Sent as PLAYLIST_ID in the error broadcasts below.
				sessionId = originalPlaylist.id;

				// The cancel flag is checked only here and after the build, not while tracks are
				// being added.
				if ( cancelled )
				{
					setStatus( PlaylistStatus.CANCELLED_EXPANDING );
					broadcastError( null, originalPlaylist.id );
					return;
				}
				else if ( originalPlaylist != null )
				{
					Resources resources = getResources();
					
					if ( resources != null )
					{
						// Stored in the field so a CANCEL or onDestroy can stop the build. The new
						// playlist keeps the original's id and name, and lines below copy its
						// other metadata.
						playlistExpander = new Playlist.PlaylistExpander( originalPlaylist.id, originalPlaylist.name );
						
						if ( playlistExpander != null )
						{
							String[] files = resources.getStringArray( filesResId );
							String[] titles = resources.getStringArray( titlesResId );
							String[] descriptions = resources.getStringArray( descriptionsResId );
							String[] trackTypes = resources.getStringArray( trackTypesResId );

							playlistExpander.description = originalPlaylist.description;
							playlistExpander.author = originalPlaylist.author;
							playlistExpander.category = originalPlaylist.category;
							playlistExpander.imageUrl = originalPlaylist.imageUrl;

							playlist = playlistExpander.addTracks( files, titles, descriptions, trackTypes ).build();
						}
					}
				}
				
				// A cancel during the build discards the result even if a playlist was built.
				if ( playlistExpander != null && playlistExpander.isCancelled() )
				{
					setStatus( PlaylistStatus.CANCELLED_EXPANDING );
					broadcastError( null, sessionId );
					return;
				}
				
				if ( playlist != null )
				{
					// The expanded playlist replaces loadedPlaylist, so a later SAVE or EXPAND
					// uses it. The optional save then moves the status on to SAVED or
					// ERROR_SAVING.
					setStatus( PlaylistStatus.EXPANDED );

					// The expanded playlist is passed here, not the original one.
					AudioService.onPlaylistExpanded(playlist);
					
					if ( playlist != null )
					{
						Intent i = new Intent();
						i.setAction( "com.ixtavio.pro.pubgringtonesfree.Audio476138.PlaylistManager.broadcast.PLAYLIST_EXPANDED" );
						i.addCategory( Intent.CATEGORY_DEFAULT );
						loadedPlaylist = playlist;
						i.putExtra( "com.ixtavio.pro.pubgringtonesfree.PlaylistManager.extra.PLAYLIST_ID", playlist.id );
						
						broadcastManager.sendBroadcast( i );
					}
					
					if ( saveAfterExpanding )
						savePlaylist( playlist, filename );
				}
				else
				{
					// Reached when getResources returned null or the build produced no playlist.
					setStatus( PlaylistStatus.ERROR_EXPANDING );
					broadcastError( null, sessionId );
				}
			}
			else if ( "com.ixtavio.pro.pubgringtonesfree.Audio476138.PlaylistManager.action.SAVE".equals( action ))
			{
				setStatus( PlaylistStatus.SAVING );
				// Saves the static playlist; if it is null, savePlaylist reports ERROR_SAVING.
				final Playlist playlist = loadedPlaylist;
				final String filename = intent.getStringExtra( "com.ixtavio.pro.pubgringtonesfree.PlaylistManager.extra.FILENAME" );
				savePlaylist( playlist, filename );
			}
			else if ( "com.ixtavio.pro.pubgringtonesfree.Audio476138.PlaylistManager.action.CANCEL".equals( action ))
			{
				
			}
		}
	}
}
