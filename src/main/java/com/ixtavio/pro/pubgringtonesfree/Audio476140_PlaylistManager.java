/*
 * Runs playlist loads, expansions and saves one intent at a time on the IntentService worker
 * thread, and reports each result as a local broadcast. A load reads a file and checks its age,
 * then stores the playlist in the static lastPlaylist. An expand builds a larger playlist from
 * lastPlaylist plus four string-array resources, and can save it afterwards. A save writes
 * lastPlaylist to a file. Every step records a PlaylistStatus in memory and in private
 * SharedPreferences, which the static is* helpers read. A cancel is caught in onStartCommand on
 * the main thread, before the queued work sees it.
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

public class Audio476140_PlaylistManager extends IntentService
{
	/**
	 * Shared by the four actions and the five broadcast names. getActionPrefix exposes it so
	 * receivers can match broadcasts.
	 */
	private static final String ACTION_PREFIX = "com.ixtavio.pro.pubgringtonesfree.Audio476140.PlaylistManager.";
	private static final String ACTION_LOAD = ACTION_PREFIX + "action.LOAD";
	private static final String ACTION_CANCEL = ACTION_PREFIX + "action.CANCEL";
	private static final String ACTION_SAVE = ACTION_PREFIX + "action.SAVE";
	private static final String ACTION_EXPAND = ACTION_PREFIX + "action.EXPAND";
	static final String BROADCAST_PLAYLIST_LOADED = ACTION_PREFIX + "broadcast.PLAYLIST_LOADED";
	static final String BROADCAST_PLAYLIST_NOT_LOADED = ACTION_PREFIX + "broadcast.PLAYLIST_NOT_LOADED";
	static final String BROADCAST_PLAYLIST_SAVED = ACTION_PREFIX + "broadcast.PLAYLIST_SAVED";
	static final String BROADCAST_ERROR = ACTION_PREFIX + "broadcast.ERROR";
	static final String BROADCAST_PLAYLIST_EXPANDED = ACTION_PREFIX + "broadcast.PLAYLIST_EXPANDED";

	/**
	 * Extra keys use a different prefix from the actions, so senders and receivers must use these
	 * constants rather than building the names.
	 */
	static final String EXTRA_FILENAME = "com.ixtavio.pro.pubgringtonesfree.PlaylistManager.extra.FILENAME";
	static final String EXTRA_MAX_AGE_MILLISECS = "com.ixtavio.pro.pubgringtonesfree.PlaylistManager.extra.MAX_AGE_MILLISECS";
	static final String EXTRA_FILES_RES_ID = "com.ixtavio.pro.pubgringtonesfree.PlaylistManager.extra.FILES_RES_ID";
	static final String EXTRA_TITLES_RES_ID = "com.ixtavio.pro.pubgringtonesfree.PlaylistManager.extra.TITLES_RES_ID";
	static final String EXTRA_DESCRIPTIONS_RES_ID = "com.ixtavio.pro.pubgringtonesfree.PlaylistManager.extra.DESCRIPTIONS_RES_ID";
	static final String EXTRA_TRACK_TYPES_RES_ID = "com.ixtavio.pro.pubgringtonesfree.PlaylistManager.extra.TRACK_TYPES_RES_ID";
	static final String EXTRA_SAVE_AFTER_EXPANDING = "com.ixtavio.pro.pubgringtonesfree.PlaylistManager.extra.SAVE_AFTER_EXPANDING";
	static final String EXTRA_STATUS = "com.ixtavio.pro.pubgringtonesfree.PlaylistManager.extra.STATUS";
	static final String EXTRA_PLAYLIST_ID = "com.ixtavio.pro.pubgringtonesfree.PlaylistManager.extra.PLAYLIST_ID";

	/**
	 * setStatus writes the status under SHARED_PREF_STATUS in this preferences file and readStatus
	 * reads it back, so the last status outlives the service instance.
	 */
	private static final String SHARED_PREFERENCES_NAME = "com.ixtavio.pro.pubgringtonesfree.Audio476140.PlaylistManager";
	static final String SHARED_PREF_STATUS = "STATUS";

	// 24 hours
	static final long DEFAULT_MAX_AGE_MILLISECS = 1000L * 60L * 60L * 24L;
		
	/**
	 * These are volatile because onHandleIntent changes them on the worker thread while
	 * onStartCommand and onDestroy read or cancel them on the main thread.
	 */
	private volatile Playlist.PlaylistLoader loader;
	private volatile Playlist.PlaylistExpander expander;
	/**
	 * In-memory copy of the persisted status. broadcastError and the not-loaded broadcast send its
	 * name as EXTRA_STATUS.
	 */
	private volatile PlaylistStatus status;
	
	private android.support.v4.content.LocalBroadcastManager broadcastManager;
	
	/**
	 * Only onStartCommand sets this, and nothing clears it. Any load or expand intent still queued
	 * in the same instance therefore reports a cancel.
	 */
	private volatile boolean cancelled;
	
	public Audio476140_PlaylistManager()
	{
		super("Audio476140_PlaylistManager");
		
		// Only memory holds UNKNOWN here. Preferences keep their old value until the first
		// setStatus call.
		status = PlaylistStatus.UNKNOWN;
	}
	
	/**
	 * Creates an intent that makes this service load the given playlist file,
	 * whatever its age.
	 * 
	 * @param context The Context to use for constructing the intent.
	 */
	static Intent createLoadIntent(Context context,String filename)
	{
		// A max age of 0 turns off the staleness check in loadPlaylist. Load intents without this
		// extra fall back to DEFAULT_MAX_AGE_MILLISECS.
		Intent intent = new Intent(ACTION_LOAD, null, context, Audio476140_PlaylistManager.class);
		intent.putExtra(EXTRA_FILENAME, filename);
		intent.putExtra(EXTRA_MAX_AGE_MILLISECS, 0L);
		
		return intent;
	}

	/**
	 * Returns null when the playlist is stale, missing, unreadable, cancelled or failed. On a
	 * cancelled read, the status stays as the caller left it (LOADING); a failed read sets
	 * ERROR_LOADING.
	 */
	private Playlist loadPlaylist(String filename,long maxAgeMillisecs)
	{
		Playlist playlist = null;
		
		// The loader is kept in the field, not a local, so a cancel or onDestroy on the main
		// thread can set its state while load runs.
		loader = new Playlist.PlaylistLoader();
		if (loader != null)
		{
			try
			{
				// Age is measured from a time taken before the read. For example, with a max of
				// 86,400,000 ms and a timestamp two hours old, the age is 7,200,000 ms, which is
				// accepted as FRESH. A timestamp in the future gives a negative age and is STALE.
				long now = System.currentTimeMillis();
					
				// Try to load the playlist from a file.
				loader.load(this,filename);
				if (!loader.isCancelled() && !loader.hasFailed())
				{
					// See how old the playlist is.
					long playlistAge = now - loader.timestamp; 
					
					// Reject the playlist as stale if the caller asked.
					if ((maxAgeMillisecs <= 0L) || 
						((playlistAge >= 0L) && (playlistAge <= maxAgeMillisecs)))
					{
						// Return it.
						playlist = loader.toPlaylist(this);
						// FRESH is stored before AudioService is told, so a status query made from
						// that callback already sees FRESH.
						setStatus(PlaylistStatus.FRESH);
						
						AudioService.onPlaylistLoaded(playlist);
					}
					else
					{
						setStatus(PlaylistStatus.STALE);
					}
				}
				else if (loader.hasFailed())
				{
					setStatus(PlaylistStatus.ERROR_LOADING);
				}
			}
			catch (FileNotFoundException e)
			{
				// FileNotFoundException extends IOException, so this catch must come first for a
				// missing file to report NOT_FOUND instead of ERROR_LOADING.
				setStatus(PlaylistStatus.NOT_FOUND);
			}
			catch (IOException e)
			{
				e.printStackTrace();
				setStatus(PlaylistStatus.ERROR_LOADING);
			}
		}

		return playlist;
	}
	
	static PlaylistStatus readStatus(ContextWrapper contextWrapper)
	{	
		PlaylistStatus oldStatus = PlaylistStatus.UNKNOWN;
		
		SharedPreferences sharedPref = contextWrapper.getSharedPreferences(SHARED_PREFERENCES_NAME,Context.MODE_PRIVATE);
		if (sharedPref != null)
		{
			if (sharedPref.contains(SHARED_PREF_STATUS))
			{
				// The contains check above means the default passed to getString applies only if
				// the key disappears between the two calls.
				oldStatus = PlaylistStatus.valueOf(sharedPref.getString(SHARED_PREF_STATUS,PlaylistStatus.UNKNOWN.name()));
			}
		}
		
		return oldStatus;
	}
	
	public static String getActionPrefix()
	{
		return ACTION_PREFIX;
	}
	
	/**
	 * This is static so it survives the service instance. Load and expand replace it, expand and
	 * save consume it, and receivers fetch it through getLastPlaylist after a broadcast.
	 */
	private static Playlist lastPlaylist;
	
	static void setLastPlaylist(Playlist playlist)
	{
		lastPlaylist = playlist;
	}
	
	/**
	 * Saves the given playlist to the named file.
	 */
	private void savePlaylist(Playlist playlist,String filename)
	{
		// A null playlist or a null or empty filename sets ERROR_SAVING without touching the
		// loader. broadcastError leaves out the filename extra when it is null.
		if ((playlist == null) || (filename == null) || ("".equals(filename)))
		{
			setStatus(PlaylistStatus.ERROR_SAVING);
			broadcastError(filename,null);
			return;
		}
		
		setStatus(PlaylistStatus.SAVING);
		
		// The playlist is wrapped in a loader stored in the field. onDestroy leaves it alone while
		// the status is SAVING.
		loader = new Playlist.PlaylistLoader(playlist);
		if (loader == null)
		{
			return;
		}

		try
		{
			loader.save(this,filename);

			setStatus(PlaylistStatus.SAVED);

			Intent intent = new Intent();
			intent.setAction(BROADCAST_PLAYLIST_SAVED);
			intent.addCategory(Intent.CATEGORY_DEFAULT);
			intent.putExtra(EXTRA_FILENAME,filename);
			broadcastManager.sendBroadcast(intent);

			// The return skips the error reporting below, which runs only when save threw
			// IOException.
			return;
		}
		catch (IOException e)
		{
			e.printStackTrace();
		}
		
		setStatus(PlaylistStatus.ERROR_SAVING);
		broadcastError(filename,null);
	}
	
	/**
	 * Every caller runs on the worker thread. commit writes synchronously, so a readStatus from
	 * another component sees the new value once this returns.
	 */
	private void setStatus(PlaylistStatus newStatus)
	{
		status = newStatus;
		
		SharedPreferences sharedPref = getSharedPreferences(SHARED_PREFERENCES_NAME,Context.MODE_PRIVATE);
		if (sharedPref != null)
		{
			SharedPreferences.Editor sharedPrefEditor = sharedPref.edit();
			if (sharedPrefEditor != null)
			{
				sharedPrefEditor.putString(SHARED_PREF_STATUS,newStatus.name());
				sharedPrefEditor.commit();
			}
		}
	}
	
	/**
	 * This sends the current status, so each caller sets the failure status first. The filename
	 * and playlist id extras are added only when they are non-null.
	 */
	private void broadcastError(String filename,String playlistId)
	{
		Intent intent = new Intent();
		intent.setAction(BROADCAST_ERROR);
		intent.addCategory(Intent.CATEGORY_DEFAULT);
		intent.putExtra(EXTRA_STATUS,status.name());
		if (filename != null)
		{
			intent.putExtra(EXTRA_FILENAME,filename);
		}
		if (playlistId != null)
		{
			intent.putExtra(EXTRA_PLAYLIST_ID,playlistId);
		}
		broadcastManager.sendBroadcast(intent);
	}
	
	static Playlist getLastPlaylist()
	{
		return lastPlaylist;
	}
	
	/**
	 * These helpers read only the persisted status, so they answer from any ContextWrapper even
	 * when no service instance exists.
	 */
	static boolean isExpanding(ContextWrapper contextWrapper)
	{
		boolean expanding = false;
		
		PlaylistStatus storedStatus = readStatus(contextWrapper);
		if (storedStatus == PlaylistStatus.EXPANDING)
		{
			expanding = true;
		}
		
		return expanding;
	}
	
	static boolean isLoadingOrExpanding(ContextWrapper contextWrapper)
	{
		boolean loadingOrExpanding = false;
		
		PlaylistStatus storedStatus = readStatus(contextWrapper);
		if ((storedStatus == PlaylistStatus.LOADING) || (storedStatus == PlaylistStatus.EXPANDING))
		{
			loadingOrExpanding = true;
		}
		
		return loadingOrExpanding;
	}
	
	static boolean isSavingOrExpanding(ContextWrapper contextWrapper)
	{
		boolean savingOrExpanding = false;
		
		PlaylistStatus storedStatus = readStatus(contextWrapper);
		if ((storedStatus == PlaylistStatus.SAVING) || (storedStatus == PlaylistStatus.EXPANDING))
		{
			savingOrExpanding = true;
		}
		
		return savingOrExpanding;
	}
	
	@Override
	public void onCreate()
	{
		super.onCreate();
		
		// The broadcast manager is set here, before any onHandleIntent call, and every broadcast
		// in this class uses it.
		broadcastManager = android.support.v4.content.LocalBroadcastManager.getInstance(this);
	}

	@Override
	public void onDestroy()
	{
		// A save in progress is left to finish.
		if (status != PlaylistStatus.SAVING)
		{
			// The loader is cancelled only while it is loading or saving. It is cancelled by
			// writing its state directly, the same way onStartCommand does.
			if (loader != null)
			{
				if ((loader.isLoading()) || (loader.isSaving()))
				{
					loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
				}
			}
		}
		
		if (expander != null)
		{
			// The expander is cancelled only if it is pending or running, through its own cancel
			// method.
			if ((expander.isPending()) || (expander.isRunning()))
			{
				expander.cancel();
			}
		}

		super.onDestroy();
	}

	@Override
	protected void onHandleIntent(Intent intent)
	{
		// This runs on a separate thread under control of IntentService.
		if (intent != null)
		{
			// Intents arrive here in the order they were queued. A cancel intent has already done
			// its work in onStartCommand by the time it reaches this method.
			String action = intent.getAction();
			if (ACTION_LOAD.equals(action))
			{
				// LOADING is stored before the filename is checked, so a missing filename still
				// moves from LOADING to ERROR_LOADING.
				setStatus(PlaylistStatus.LOADING);

				String filename = intent.getStringExtra(EXTRA_FILENAME);
				long maxAgeMillisecs = intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS,DEFAULT_MAX_AGE_MILLISECS);
				
				if ((filename != null) && (!"".equals(filename)))
				{
					Playlist playlist = loadPlaylist(filename,maxAgeMillisecs);

					// Any of three signals counts as a cancel: the service flag, the loader state,
					// or the expander. Each one replaces the load result with CANCELLED_LOADING
					// and an error broadcast.
					if ((!cancelled) && ((loader == null) || !loader.isCancelled())
					&& ((expander == null) || !expander.isCancelled()))
					{
						if (playlist != null)
						{
							if (playlist != null)
							{
								Intent broadcastIntent = new Intent();
								broadcastIntent.setAction(BROADCAST_PLAYLIST_LOADED);
								broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);

								// Stash the playlist in the service for later access by broadcast receivers.  
								setLastPlaylist(playlist);

								broadcastIntent.putExtra(EXTRA_FILENAME,filename);
								// Only the id travels in the intent. Receivers get the Playlist
								// object itself from getLastPlaylist, which was set just above.
								broadcastIntent.putExtra(EXTRA_PLAYLIST_ID,playlist.id);

								broadcastManager.sendBroadcast(broadcastIntent);
							}
						}
						else
						{
							// EXTRA_STATUS says why: STALE, NOT_FOUND or ERROR_LOADING.
							Intent broadcastIntent = new Intent();
							broadcastIntent.setAction(BROADCAST_PLAYLIST_NOT_LOADED);
							broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);

							// The status was set by loadPlaylist. A cancelled read cannot reach
							// this point because the cancel branch catches it first.
							broadcastIntent.putExtra(EXTRA_STATUS,status.name());
							broadcastIntent.putExtra(EXTRA_FILENAME,filename);

							broadcastManager.sendBroadcast(broadcastIntent);
						}
					}
					else
					{
						setStatus(PlaylistStatus.CANCELLED_LOADING);
						broadcastError(filename,null);
						return;
					}
				}
				else
				{
					// A null or empty filename ends the load here without reading anything.
					setStatus(PlaylistStatus.ERROR_LOADING);
					broadcastError(filename,null);
					return;
				}
			}
			else if (ACTION_EXPAND.equals(action))
			{
				setStatus(PlaylistStatus.EXPANDING);
				// Expansion uses whatever lastPlaylist holds, so a load or an earlier expand must
				// have stored one. If it is null, the result is ERROR_EXPANDING with no ids.
				Playlist playlist = lastPlaylist;

				if (playlist != null)
				{
					String playlistId = playlist.id;
					boolean saveAfterExpanding = false;

					// Each id defaults to 0 when absent and is passed unchanged to getStringArray,
					// so callers must supply all four.
					int filesResId = intent.getIntExtra(EXTRA_FILES_RES_ID,0);
					int titlesResId = intent.getIntExtra(EXTRA_TITLES_RES_ID,0);
					int descriptionsResId = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID,0);
					int trackTypesResId = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID,0);

					// EXTRA_FILENAME is used only if EXTRA_SAVE_AFTER_EXPANDING is true.
					String filename = intent.getStringExtra(EXTRA_FILENAME);
					// The flag must be true and the filename must not be empty. A null filename
					// passes this check, and savePlaylist then rejects it with ERROR_SAVING.
					if ((!"".equals(filename)) && intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING,false))
					{
						saveAfterExpanding = true;
					}

					Playlist expandedPlaylist = null;
					// A cancel that arrived before expansion began skips the resource reads
					// entirely.
					if (cancelled)
					{
						setStatus(PlaylistStatus.CANCELLED_EXPANDING);
						broadcastError(null,playlist.id);
						return;
					}
					else if (playlist != null)
					{
						Resources resources = getResources();
						if (resources != null)
						{
							// The expander goes into the field so a cancel during addTracks or
							// build can reach it. It takes the id and name from the loaded
							// playlist and copies the other metadata next.
							expander = new Playlist.PlaylistExpander(playlist.id,playlist.name);
							if (expander != null)
							{
								// Expand the playlist.
								String[] localTracks = resources.getStringArray(filesResId);
								String[] trackTitles = resources.getStringArray(titlesResId);
								String[] trackDescriptions = resources.getStringArray(descriptionsResId);
								String[] trackTypes = resources.getStringArray(trackTypesResId);

								Playlist.PlaylistExpander playlistExpander = expander;
								playlistExpander.description = playlist.description;
								playlistExpander.imageUrl = playlist.imageUrl;
								playlistExpander.author = playlist.author;
								playlistExpander.category = playlist.category;
								expandedPlaylist = playlistExpander.addTracks(localTracks,trackTitles,trackDescriptions,trackTypes).build();
							}
						}
					}
					
					// The check comes after build, so a cancel during expansion wins over any
					// result built.
					if ((expander != null) && (expander.isCancelled()))
					{
						setStatus(PlaylistStatus.CANCELLED_EXPANDING);
						broadcastError(null,playlistId);
						return;
					}
					else 
					{
						if (expandedPlaylist != null)
						{
							// Order matters here. AudioService is told, lastPlaylist is replaced,
							// the expanded broadcast goes out, and only then does the optional
							// save move the status on to SAVING and SAVED.
							setStatus(PlaylistStatus.EXPANDED);

							AudioService.onPlaylistExpanded(expandedPlaylist);

							if (expandedPlaylist != null)
							{
								Intent broadcastIntent = new Intent();
								broadcastIntent.setAction(BROADCAST_PLAYLIST_EXPANDED);
								broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
								
								// Stash the playlist in the service for later access by broadcast receivers.  
								setLastPlaylist(expandedPlaylist);

								broadcastIntent.putExtra(EXTRA_PLAYLIST_ID,expandedPlaylist.id);
								
								broadcastManager.sendBroadcast(broadcastIntent);
							}
							if (saveAfterExpanding)
							{
								savePlaylist(expandedPlaylist,filename);
							}
						}
						else
						{
							setStatus(PlaylistStatus.ERROR_EXPANDING);
							broadcastError(null,playlistId);
						}
					}
				}
				else
				{
					setStatus(PlaylistStatus.ERROR_EXPANDING);
					broadcastError(null,null);
					return;
				}
			}
			else if (ACTION_SAVE.equals(action))
			{
				// savePlaylist sets SAVING again unless its arguments are invalid, in which case
				// the status jumps straight to ERROR_SAVING.
				setStatus(PlaylistStatus.SAVING);
				savePlaylist(getLastPlaylist(),intent.getStringExtra(EXTRA_FILENAME));
			}
			else if (ACTION_CANCEL.equals(action))
			{
				// Cancelling is handled in onStartCommand().
			}
		}
	}

	@Override
	public int onStartCommand(Intent intent,int flags,int startId)
	{
		if (intent != null)
		{
			String action = intent.getAction();
			// The cancel takes effect here on the main thread, ahead of any queued work. It is
			// still passed to super, so onHandleIntent later receives it and ignores it.
			if (ACTION_CANCEL.equals(action))
			{
				// Set the cancel flag so that we don't report a normal return via
				// the broadcast mechanism.
				cancelled = true;

				if (loader != null)
				{
					// Cancel the loader by setting its state directly.
					loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
				}
				
				if (expander != null)
				{
					expander.cancel();
				}
				
				// Now stop the service itself.
				stopSelf();
			}
		}
		return super.onStartCommand(intent,flags,startId);
	}
}
