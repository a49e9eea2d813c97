package com.ixtavio.pro.pubgringtonesfree;

import android.app.IntentService;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;

import java.io.FileNotFoundException;
import java.io.IOException;

/**
 * Runs load, expand and save one intent at a time on a worker thread, mirroring each status change
 * into shared preferences so other components can read it through getStatus. A cancel request is
 * acted on in onStartCommand, not here, so it can interrupt work already in progress.
 */
public class Audio476129_PlaylistManager extends IntentService
{
	/** Intent actions. */
	private static final String ACTION_LOAD = getPrefix() + "action.LOAD";
	private static final String ACTION_EXPAND = getPrefix() + "action.EXPAND";
	private static final String ACTION_SAVE = getPrefix() + "action.SAVE";
	private static final String ACTION_CANCEL = getPrefix() + "action.CANCEL";
	
	/** Intent broadcasts. */
	static final String BROADCAST_PLAYLIST_LOADED = getPrefix() + "broadcast.PLAYLIST_LOADED";
	static final String BROADCAST_PLAYLIST_NOT_LOADED = getPrefix() + "broadcast.PLAYLIST_NOT_LOADED";
	static final String BROADCAST_PLAYLIST_EXPANDED = getPrefix() + "broadcast.PLAYLIST_EXPANDED";
	static final String BROADCAST_PLAYLIST_SAVED = getPrefix() + "broadcast.PLAYLIST_SAVED";
	static final String BROADCAST_ERROR = getPrefix() + "broadcast.ERROR";	
	
	/** Intent parameters. */
	static final String EXTRA_STATUS = "com.ixtavio.pro.pubgringtonesfree.PlaylistManager.extra.STATUS";
	static final String EXTRA_FILENAME = "com.ixtavio.pro.pubgringtonesfree.PlaylistManager.extra.FILENAME"; 
	static final String EXTRA_MAX_AGE_MILLISECS = "com.ixtavio.pro.pubgringtonesfree.PlaylistManager.extra.MAX_AGE_MILLISECS";
	static final String EXTRA_FILES_RES_ID = "com.ixtavio.pro.pubgringtonesfree.PlaylistManager.extra.FILES_RES_ID";
	static final String EXTRA_TITLES_RES_ID = "com.ixtavio.pro.pubgringtonesfree.PlaylistManager.extra.TITLES_RES_ID"; 
	static final String EXTRA_DESCRIPTIONS_RES_ID = "com.ixtavio.pro.pubgringtonesfree.PlaylistManager.extra.DESCRIPTIONS_RES_ID";
	static final String EXTRA_TRACK_TYPES_RES_ID = "com.ixtavio.pro.pubgringtonesfree.PlaylistManager.extra.TRACK_TYPES_RES_ID";	
	static final String EXTRA_PLAYLIST_ID = "com.ixtavio.pro.pubgringtonesfree.PlaylistManager.extra.PLAYLIST_ID"; 	
	static final String EXTRA_SAVE_AFTER_EXPANDING = "com.ixtavio.pro.pubgringtonesfree.PlaylistManager.extra.SAVE_AFTER_EXPANDING"; 
	
	static final String PLAYLISTS_PREFERENCES = "com.ixtavio.pro.pubgringtonesfree.Audio476129.PlaylistManager"; 
	static final String STATUS_PREFERENCE = "STATUS";
	
	/** Status of the manager. */
	private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
	
	/** Playlist loader. */
	private volatile Playlist.PlaylistLoader playlistLoader;
	
	/** Playlist expander. */
	private volatile Playlist.PlaylistExpander playlistExpander;	
	
	/** Playlist broadcaster. */
	private android.support.v4.content.LocalBroadcastManager broadcaster;
	
	/** Whether operations should be cancelled. */
	private volatile boolean cancelled;
	
	/** Current playlist. */
	private static Playlist currentPlaylist;
	
	public Audio476129_PlaylistManager()
	{
		super(Audio476129_PlaylistManager.class.getSimpleName());
	}
	
	/**
	 * Creates an intent that loads a playlist without an age limit. 
	 * 
	 * @param packageContext The context creating the intent.
	 * @param filename The file containing playlist information.
	 * 
	 * @return The intent.
	 */
	static Intent createLoadIntent(Context packageContext, String filename)
	{
		Intent result = new Intent(ACTION_LOAD, null, packageContext, Audio476129_PlaylistManager.class);
		result.putExtra(EXTRA_FILENAME, filename);
		result.putExtra(EXTRA_MAX_AGE_MILLISECS, (long) 0);		// No age limit.
		return result;
	}
	
	/**
	 * Loads a playlist. If no playlist was loaded, or the playlist was stale, returns null (and
	 * sets status accordingly), otherwise returns it.
	 * 
	 * @param filename The name of the file.
	 * @param maxAgeMillisecs Maximum age (from now in milliseconds) beyond which the file will be considered stale 
	 *  	and not loaded; 0 or less for no limit.
	 *  
	 * @return The loaded playlist.
	 */
	private Playlist loadPlaylist(String filename, long maxAgeMillisecs)
	{
		Playlist result = null;
		
		// Kept in a field so onStartCommand and onDestroy can cancel the loader while it runs.
		playlistLoader = new Playlist.PlaylistLoader();	
		if (playlistLoader != null)
		{
			try
			{
				// Preload metadata and check age, then read the playlist.
				long now = System.currentTimeMillis();
				playlistLoader.load(this, filename);
				// If preload was cancelled or failed without throwing, null is returned. A failure
				// stores ERROR_LOADING; after a cancel the caller's status stays as it was.
				if (!playlistLoader.isCancelled() && !playlistLoader.hasFailed()) 
				{
					long ageMillisecs = now - playlistLoader.timestamp;
					// With a limit set, a timestamp in the future (negative age) also counts as
					// stale. Example: limit 86,400,000 and a file written two days ago gives an
					// age of 172,800,000, so the playlist is not loaded and null is returned.
					if (maxAgeMillisecs > 0 && (ageMillisecs < 0 || ageMillisecs > maxAgeMillisecs))
					{
						setStatus(PlaylistStatus.STALE);
					} else
					{
						result = playlistLoader.toPlaylist(this);
						setStatus(PlaylistStatus.FRESH);
						AudioService.onPlaylistLoaded(result);
					}
				} else if (playlistLoader.hasFailed())
				{
					setStatus(PlaylistStatus.ERROR_LOADING);
				}
			}
			catch (FileNotFoundException e) 	{ setStatus(PlaylistStatus.NOT_FOUND); }
			catch (IOException e) 				{ e.printStackTrace(); setStatus(PlaylistStatus.ERROR_LOADING); }
		}	
		return result;
	}		
	
	/**
	 * Gets the status of the playlist manager.
	 * 
	 * @param contextWrapper The context wrapper.
	 * 
	 * @return The status.
	 */
	static PlaylistStatus getStatus(ContextWrapper contextWrapper)
	{
		PlaylistStatus status = PlaylistStatus.UNKNOWN;
		SharedPreferences preferences = contextWrapper.getSharedPreferences(Audio476129_PlaylistManager.PLAYLISTS_PREFERENCES, Context.MODE_PRIVATE);
		if (preferences != null && preferences.contains(Audio476129_PlaylistManager.STATUS_PREFERENCE))
		{
			// valueOf throws if the stored text is not a constant name, so the stored value must
			// come from setStatus. Renaming a constant breaks values already saved.
			status = PlaylistStatus.valueOf(preferences.getString(Audio476129_PlaylistManager.STATUS_PREFERENCE, PlaylistStatus.UNKNOWN.name()));
		}
		return status;
	}
	
	/**
	 * Determines whether a playlist is expanding.
	 * 
	 * @param contextWrapper The context wrapper.
	 * @return whether a playlist is expanding.
	 */
	static boolean isExpanding(ContextWrapper contextWrapper)
	{
		return (getStatus(contextWrapper) == PlaylistStatus.EXPANDING);
	}

	/**
	 * Determines whether a playlist is loading or expanding.
	 * 
	 * @param contextWrapper The context wrapper.
	 * @return whether a playlist is loading or expanding.
	 */
	static boolean isLoading(ContextWrapper contextWrapper)
	{
		PlaylistStatus status = getStatus(contextWrapper);
		// EXPANDING counts as loading here and also as saving in isSaving.
		return (status == PlaylistStatus.LOADING || status == PlaylistStatus.EXPANDING);
	}
	
	static boolean isSaving(ContextWrapper contextWrapper)
	{
		PlaylistStatus status = getStatus(contextWrapper);
		return (status == PlaylistStatus.SAVING || status == PlaylistStatus.EXPANDING);		
	}
	
	/**
	 * Gets the prefix of actions and broadcasts.
	 * 
	 * @return The prefix.
	 */
	public static String getPrefix() 
	{
		return "com.ixtavio.pro.pubgringtonesfree.Audio476129.PlaylistManager.";
	}

	@Override
	public void onCreate()
	{
		super.onCreate();
		broadcaster = android.support.v4.content.LocalBroadcastManager.getInstance(this);
	}
	
	@Override
	public void onDestroy()
	{
		// Skipped while saving, so a write in progress is not marked cancelled.
		if (status != PlaylistStatus.SAVING && playlistLoader != null && (playlistLoader.isLoading() || playlistLoader.isSaving()))
		{
			playlistLoader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
		}
		if (playlistExpander != null && (playlistExpander.isPending() || playlistExpander.isRunning()))
		{
			playlistExpander.cancel();
		}
		super.onDestroy();
	}

	@Override
	protected void onHandleIntent(Intent intent)
	{
		if (intent != null)
		{
			final String action = intent.getAction();
			if (ACTION_LOAD.equals(action))
			{
				setStatus(PlaylistStatus.LOADING);
				final String filename = intent.getStringExtra(EXTRA_FILENAME);
				// The one-day default (86,400,000 ms) applies only when the extra is absent.
				// createLoadIntent always passes 0, meaning no limit.
				final long maxAgeMillisecs = intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS, 1000L * 60 * 60 * 24);	// Default: 1 day.

				// Loads file.
				if (filename == null || "".equals(filename))
				{
					setStatus(PlaylistStatus.ERROR_LOADING);
					broadcastError(filename, null);
				} else
				{				
					Playlist playlist = loadPlaylist(filename, maxAgeMillisecs);
					// Cancellation wins over a successful load, and the loaded playlist is
					// discarded.
					if (cancelled || (playlistLoader != null && playlistLoader.isCancelled()) || (playlistExpander != null && playlistExpander.isCancelled()))
					{
						setStatus(PlaylistStatus.CANCELLED_LOADING);
						broadcastError(filename, null);
					} else if (playlist != null)
					{
						if (playlist != null)
						{
							Intent loadedIntent = new Intent();
							loadedIntent.setAction(BROADCAST_PLAYLIST_LOADED);
							loadedIntent.addCategory(Intent.CATEGORY_DEFAULT);
							// Set before the broadcast so receivers can read it through
							// getCurrentPlaylist.
							currentPlaylist = playlist;
							loadedIntent.putExtra(EXTRA_FILENAME, filename);
							loadedIntent.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
							broadcaster.sendBroadcast(loadedIntent);
						}
					} else
					{
						Intent notLoadedIntent = new Intent();
						notLoadedIntent.setAction(BROADCAST_PLAYLIST_NOT_LOADED);
						notLoadedIntent.addCategory(Intent.CATEGORY_DEFAULT);
						// Carries why nothing was returned, such as STALE, NOT_FOUND or
						// ERROR_LOADING.
						notLoadedIntent.putExtra(EXTRA_STATUS, status.name());
						notLoadedIntent.putExtra(EXTRA_FILENAME, filename);
						broadcaster.sendBroadcast(notLoadedIntent);						
					}
				}
			} else if (ACTION_EXPAND.equals(action))
			{
				setStatus(PlaylistStatus.EXPANDING);
				Playlist playlist = null;				
				// Local copy, so a concurrent setCurrentPlaylist cannot swap the playlist partway
				// through.
				Playlist original = currentPlaylist;
				if (original != null)
				{
					// Retrieve parameters.
					String playlistId = original.id;
					// Every resource id must be supplied. The default 0 makes getStringArray throw
					// Resources.NotFoundException.
					int filesResId = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
					int titlesResId = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
					int descriptionsResId = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
					int trackTypesResId = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);
					String filename = intent.getStringExtra(EXTRA_FILENAME);
					// A null filename passes this test. savePlaylist then rejects it and reports
					// ERROR_SAVING.
					boolean saveAfterExpanding = (!"".equals(filename) && intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false));
					
					// Expands files.
					if (cancelled)
					{
						setStatus(PlaylistStatus.CANCELLED_EXPANDING);
						broadcastError(null, original.id);
						return;
					} else if (original != null)
					{
						Resources resources = getResources();
						if (resources != null)
						{
							playlistExpander = new Playlist.PlaylistExpander(original.id, original.name);
							if (playlistExpander != null)
							{
								String[] files = resources.getStringArray(filesResId);
								String[] titles = resources.getStringArray(titlesResId);
								String[] descriptions = resources.getStringArray(descriptionsResId);
								String[] trackTypes = resources.getStringArray(trackTypesResId);
								
								playlistExpander.description = original.description;
								playlistExpander.imageUrl = original.imageUrl;
								playlistExpander.author = original.author;
								playlistExpander.category = original.category;
								playlist = playlistExpander.addTracks(files, titles, descriptions, trackTypes).build();
							}
						}
					}
					
					if (playlistExpander != null && playlistExpander.isCancelled())
					{
						setStatus(PlaylistStatus.CANCELLED_EXPANDING);
						broadcastError(null, playlistId);
					} else if (playlist != null)
					{
						// Inform others playlist was expanded, and save.
						setStatus(PlaylistStatus.EXPANDED);
						AudioService.onPlaylistExpanded(playlist);
						if (playlist != null)
						{
							Intent expandedIntent = new Intent();
							expandedIntent.setAction(BROADCAST_PLAYLIST_EXPANDED);
							expandedIntent.addCategory(Intent.CATEGORY_DEFAULT);
							// Replaced before the broadcast so receivers see the expanded
							// playlist.
							currentPlaylist = playlist;
							expandedIntent.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
							broadcaster.sendBroadcast(expandedIntent);
						}
						if (saveAfterExpanding)
						{
							// Runs within this same intent, so the status moves from EXPANDED
							// through SAVING to SAVED or ERROR_SAVING.
							savePlaylist(playlist, filename);
						}
					} else
					{
						setStatus(PlaylistStatus.ERROR_EXPANDING);
						broadcastError(null, playlistId);
					}
				} else
				{
					setStatus(PlaylistStatus.ERROR_EXPANDING);
					broadcastError(null, null);
				}
			} else if (ACTION_SAVE.equals(action))
			{
				setStatus(PlaylistStatus.SAVING);
				final String filename = intent.getStringExtra(EXTRA_FILENAME);
				// currentPlaylist may be null. savePlaylist then reports ERROR_SAVING.
				savePlaylist(currentPlaylist, filename);
			} else if (ACTION_CANCEL.equals(action))
			{
				// Cancelling is handled in onStartCommand.
			}
		}
	}
	
	/**
	 * Sets a playlist as current playlist.
	 * 
	 * @param playlist The playlist.
	 */
	static void setCurrentPlaylist(Playlist playlist)
	{
		currentPlaylist = playlist;
	}
	
	/**
	 * Saves the playlist to the specified file.
	 * 
	 * @param playlist The playlist.
	 * @param filename The filename.
	 */
	private void savePlaylist(Playlist playlist, String filename)
	{
		boolean error = false;
		
		if (playlist == null || filename == null || "".equals(filename))
		{
			error = true;
		} else
		{
			setStatus(PlaylistStatus.SAVING);
			// Replaces the loader field, so a later cancel targets this save loader.
			playlistLoader = new Playlist.PlaylistLoader(playlist);
			if (playlistLoader != null)
			{
				try
				{
					playlistLoader.save(this, filename);
					setStatus(PlaylistStatus.SAVED);
					Intent savedIntent = new Intent();
					savedIntent.setAction(BROADCAST_PLAYLIST_SAVED);
					savedIntent.addCategory(Intent.CATEGORY_DEFAULT);
					savedIntent.putExtra(EXTRA_FILENAME, filename);
					broadcaster.sendBroadcast(savedIntent);
				}
				catch (IOException e) { e.printStackTrace(); error = true; }
			}
		}
		
		if (error)
		{
			setStatus(PlaylistStatus.ERROR_SAVING);
			broadcastError(filename, null);						
		}	
	}
	
	/**
	 * Sets the status in shared preferences.
	 * 
	 * @param status The status.
	 */
	private void setStatus(PlaylistStatus status)
	{
		this.status = status;
		
		// Save in preferences.
		SharedPreferences preferences = getSharedPreferences(Audio476129_PlaylistManager.PLAYLISTS_PREFERENCES, Context.MODE_PRIVATE);
		if (preferences != null)
		{
			SharedPreferences.Editor editor = preferences.edit();
			if (editor != null)
			{
				editor.putString(STATUS_PREFERENCE, status.name());
				// commit writes synchronously, so getStatus in other components sees the new value
				// before any broadcast that follows.
				editor.commit();
			}
		}
	}	
	
	/**
	 * Broadcasts an error. 
	 * 
	 * @param filename Name of file (for load operations).
	 * @param playlistId Id of playlist (for expand operations.)
	 */
	private void broadcastError(String filename, String playlistId)
	{
		Intent errorIntent = new Intent();
		errorIntent.setAction(BROADCAST_ERROR);
		errorIntent.addCategory(Intent.CATEGORY_DEFAULT);
		// Reports the current status, so setStatus must be called before broadcastError.
		errorIntent.putExtra(EXTRA_STATUS, status.name());
		if (filename != null) 		{ errorIntent.putExtra(EXTRA_FILENAME, filename); }
		if (playlistId != null) 	{ errorIntent.putExtra(EXTRA_PLAYLIST_ID, playlistId); }
		broadcaster.sendBroadcast(errorIntent);		
	}	
	
	/**
	 * Gets the current playlist.
	 * @return the current playlist
	 */
	static Playlist getCurrentPlaylist()
	{
		return currentPlaylist;
	}
	
	@Override
	public int onStartCommand(Intent intent, int flags, int startId) 
	{	
		// Runs on the main thread before the intent is queued, so the flags set here reach work
		// already running on the worker thread. The cancelled flag stays set for the rest of this
		// instance's life. The queued cancel intent itself is ignored by onHandleIntent.
		if (intent != null && ACTION_CANCEL.equals(intent.getAction()))
		{
			cancelled = true;
			if (playlistLoader != null)
			{
				playlistLoader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
			}
			if (playlistExpander != null)
			{
				playlistExpander.cancel();
			}
			stopSelf();
		}
	    return super.onStartCommand(intent, flags, startId);
	}
}
