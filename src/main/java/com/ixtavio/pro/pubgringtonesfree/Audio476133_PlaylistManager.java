/*
 * Runs playlist loading, expanding and saving on the IntentService worker thread, one queued
 * intent at a time, and reports each outcome as a local broadcast. Each step records a
 * PlaylistStatus in the instance field and in SharedPreferences, so the static query methods can
 * read progress without the service instance. A successful load or expand replaces the static
 * lastPlaylist, and that playlist is the input for later expand and save requests. Cancel intents
 * are handled in onStartCommand on the main thread, which flags the active loader and expander
 * that the worker thread checks.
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

public class Audio476133_PlaylistManager extends IntentService
{
	/**
	 * Each action selects a branch in onHandleIntent, except ACTION_CANCEL, which takes effect in
	 * onStartCommand before it is queued and is then ignored by onHandleIntent.
	 */
	static final String ACTION_LOAD = "com.ixtavio.pro.pubgringtonesfree.Audio476133.PlaylistManager.action.LOAD";
	static final String ACTION_EXPAND = "com.ixtavio.pro.pubgringtonesfree.Audio476133.PlaylistManager.action.EXPAND";
	static final String ACTION_SAVE = "com.ixtavio.pro.pubgringtonesfree.Audio476133.PlaylistManager.action.SAVE";
	static final String ACTION_CANCEL = "com.ixtavio.pro.pubgringtonesfree.Audio476133.PlaylistManager.action.CANCEL";
	
	final static String EXTRA_FILENAME = "com.ixtavio.pro.pubgringtonesfree.PlaylistManager.extra.FILENAME";
	final static String EXTRA_MAX_AGE_MILLISECS = "com.ixtavio.pro.pubgringtonesfree.PlaylistManager.extra.MAX_AGE_MILLISECS";
	final static String EXTRA_FILES_RES_ID = "com.ixtavio.pro.pubgringtonesfree.PlaylistManager.extra.FILES_RES_ID";
	final static String EXTRA_TITLES_RES_ID = "com.ixtavio.pro.pubgringtonesfree.PlaylistManager.extra.TITLES_RES_ID";
	final static String EXTRA_DESCRIPTIONS_RES_ID = "com.ixtavio.pro.pubgringtonesfree.PlaylistManager.extra.DESCRIPTIONS_RES_ID";
	final static String EXTRA_TRACK_TYPES_RES_ID = "com.ixtavio.pro.pubgringtonesfree.PlaylistManager.extra.TRACK_TYPES_RES_ID";
	final static String EXTRA_SAVE_AFTER_EXPANDING = "com.ixtavio.pro.pubgringtonesfree.PlaylistManager.extra.SAVE_AFTER_EXPANDING";
	
	/**
	 * EXTRA_STATUS carries a PlaylistStatus name on error and not-loaded broadcasts, so receivers
	 * can tell NOT_FOUND, STALE and the other outcomes apart.
	 */
	final static String EXTRA_STATUS = "com.ixtavio.pro.pubgringtonesfree.PlaylistManager.extra.STATUS";
	final static String EXTRA_PLAYLIST_ID = "com.ixtavio.pro.pubgringtonesfree.PlaylistManager.extra.PLAYLIST_ID";
	
	/**
	 * All of these are sent through LocalBroadcastManager, so only receivers registered in this
	 * app's process get them.
	 */
	static final String BROADCAST_ERROR = "com.ixtavio.pro.pubgringtonesfree.Audio476133.PlaylistManager.broadcast.ERROR";
	static final String BROADCAST_PLAYLIST_LOADED = "com.ixtavio.pro.pubgringtonesfree.Audio476133.PlaylistManager.broadcast.PLAYLIST_LOADED";
	static final String BROADCAST_PLAYLIST_NOT_LOADED =
		"com.ixtavio.pro.pubgringtonesfree.Audio476133.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED";
	static final String BROADCAST_PLAYLIST_EXPANDED =
		"com.ixtavio.pro.pubgringtonesfree.Audio476133.PlaylistManager.broadcast.PLAYLIST_EXPANDED";
	static final String BROADCAST_PLAYLIST_SAVED =
		"com.ixtavio.pro.pubgringtonesfree.Audio476133.PlaylistManager.broadcast.PLAYLIST_SAVED";
	
	/**
	 * Volatile because onStartCommand and onDestroy read and cancel these on the main thread while
	 * onHandleIntent replaces them on the worker thread; each load or save assigns a new loader.
	 */
	private volatile Playlist.PlaylistLoader loader;
	private volatile Playlist.PlaylistExpander expander;
	/**
	 * Set only by a cancel intent and never cleared, so later load and expand intents handled by
	 * the same instance also end as cancelled.
	 */
	private volatile boolean cancelled;
	
	private android.support.v4.content.LocalBroadcastManager broadcastManager;
	
	/**
	 * The in-memory copy that broadcastError and the not-loaded broadcast read; setStatus keeps it
	 * equal to the persisted value.
	 */
	private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
	
	// most recently loaded or expanded Playlist
	private static Playlist lastPlaylist;
	
	public Audio476133_PlaylistManager()
	{
		super("Audio476133_PlaylistManager");
	}

	/**
	 * The max age extra is 0 here, which turns the staleness check off; an intent without the
	 * extra gets a one-day limit in onHandleIntent.
	 */
	static Intent createLoadIntent(Context context, String filename)
	{
		Intent playlistIntent = new Intent(ACTION_LOAD,
			null, context, Audio476133_PlaylistManager.class);
	
		// set filename of Playlist to load
		playlistIntent.putExtra(EXTRA_FILENAME, filename);
		// set maximum age of Playlist file in milliseconds
		// A value of zero means no maximum.
		playlistIntent.putExtra(EXTRA_MAX_AGE_MILLISECS, (long)0);
			
		return playlistIntent;
	}
	
	/**
	 * Returns null on cancel, failure, stale file or exception; the failure, stale and exception
	 * cases also record a status.
	 */
	private Playlist loadPlaylist(String filename, long maxAgeMillis)
	{
		Playlist playlist = null;
		
		loader = new Playlist.PlaylistLoader();
		if (loader != null)
		{
			try
			{
				// Taken before the file is read, so the age compares the file's timestamp with the
				// moment loading started.
				long now = System.currentTimeMillis();
				loader.load(this, filename);
				// cancelled or failed
				if ((loader.isCancelled()) || (loader.hasFailed()))
				{
					if (loader.hasFailed())
					{
						setStatus(PlaylistStatus.ERROR_LOADING);
					}
					return playlist;
				}
				// check if requested maximum age has been exceeded
				// Non-positive age values bypass the age test.
				long age = now - loader.timestamp;
				// Example: with a one-day limit of 86400000 ms and a file stamped two days ago,
				// age is 172800000 and the result is STALE. A timestamp in the future gives a
				// negative age and is also treated as stale.
				if ((maxAgeMillis > 0) && ((age < 0) || (age > maxAgeMillis)))
				{
					// maximum age exceeded
					setStatus(PlaylistStatus.STALE);
					return playlist;
				}
				// Conversion happens only after the cancel, failure and age checks pass.
				// AudioService is told about the new playlist before onHandleIntent broadcasts it.
				playlist = loader.toPlaylist(this);
				setStatus(PlaylistStatus.FRESH);
				// notify AudioService that we have a new playlist
				AudioService.onPlaylistLoaded(playlist);
			}
			catch (FileNotFoundException fnfe)
			{
				// This catch must stay before the IOException catch, because FileNotFoundException
				// is a subclass and would otherwise be reported as ERROR_LOADING.
				setStatus(PlaylistStatus.NOT_FOUND);
			}
			catch (IOException ioe)
			{
				setStatus(PlaylistStatus.ERROR_LOADING);
				ioe.printStackTrace();
			}
		}
		return playlist;
	}
	
	static PlaylistStatus getStatus(ContextWrapper contextWrapper)
	{
		// Reads the value persisted by setStatus, so any component with a context can query it.
		// The result is UNKNOWN if no status was ever written.
		PlaylistStatus status = PlaylistStatus.UNKNOWN;

		// retrieve shared preferences
		SharedPreferences prefs = contextWrapper.getSharedPreferences(
			"com.ixtavio.pro.pubgringtonesfree.Audio476133.PlaylistManager", Context.MODE_PRIVATE);
		if ((prefs != null) && prefs.contains("STATUS"))
		{
			status = PlaylistStatus.valueOf(prefs.getString("STATUS",
				PlaylistStatus.UNKNOWN.name()));
		}
		
		return status;
	}
	
	public static String getActionPrefix()
	{
		return "com.ixtavio.pro.pubgringtonesfree.Audio476133.PlaylistManager.";
	}
	
	/**
	 * Replaces the shared static playlist that ACTION_SAVE writes and ACTION_EXPAND starts from.
	 */
	static void setCurrentPlaylist(Playlist p)
	{
		lastPlaylist = p;
	}
	
	private void savePlaylist(Playlist playlist, String fileName)
	{
		// nothing to save
		if ((playlist == null) || (fileName == null) || "".equals(fileName))
		{
			setStatus(PlaylistStatus.ERROR_SAVING);
			broadcastError(fileName, null);
			return;
		}
		// SAVING is written before the save starts, so isSaving reports true while the file is
		// being written and onDestroy leaves the loader running.
		setStatus(PlaylistStatus.SAVING);
		loader = new Playlist.PlaylistLoader(playlist);
		if (loader == null)
		{
			// nothing to write
		}
		else
		{
			try
			{
				loader.save(this, fileName);
				setStatus(PlaylistStatus.SAVED);
				// broadcast the fact that we've saved
				Intent playlistSavedIntent = new Intent();
				playlistSavedIntent.setAction(BROADCAST_PLAYLIST_SAVED);
				playlistSavedIntent.addCategory(Intent.CATEGORY_DEFAULT);
				playlistSavedIntent.putExtra(EXTRA_FILENAME, fileName);
				// Sent only after SAVED is persisted, so a receiver that queries getStatus sees
				// the final state.
				broadcastManager.sendBroadcast(playlistSavedIntent);
			}
			catch (IOException e)
			{
				e.printStackTrace();
				setStatus(PlaylistStatus.ERROR_SAVING);
				broadcastError(fileName, null);
			}
		}
	}
	
	/**
	 * commit() writes synchronously, so the new status is stored before any broadcast that
	 * follows. Callers therefore set the status first and then broadcast.
	 */
	private void setStatus(PlaylistStatus newStatus)
	{
		this.status = newStatus;
		SharedPreferences prefs = this.getSharedPreferences(
			"com.ixtavio.pro.pubgringtonesfree.Audio476133.PlaylistManager", Context.MODE_PRIVATE);
		if (prefs != null)
		{
			SharedPreferences.Editor editor = prefs.edit();
			if (editor != null)
			{
				editor.putString("STATUS", newStatus.name());
				editor.commit();
			}
		}
	}
	
	private void broadcastError(String fileName, String playlistId)
	{
		Intent errorIntent = new Intent();
		errorIntent.setAction(BROADCAST_ERROR);
		errorIntent.addCategory(Intent.CATEGORY_DEFAULT);
		// Sends whatever status was set last, so every caller calls setStatus before calling this.
		errorIntent.putExtra(EXTRA_STATUS, status.name());
		if (fileName != null)
		{
			errorIntent.putExtra(EXTRA_FILENAME, fileName);
		}
		if (playlistId != null)
		{
			errorIntent.putExtra(EXTRA_PLAYLIST_ID, playlistId);
		}
		broadcastManager.sendBroadcast(errorIntent);
	}
	
	static Playlist getCurrentPlaylist()
	{
		return lastPlaylist;
	}
	
	static boolean isExpanding(ContextWrapper contextWrapper)
	{
		return (getStatus(contextWrapper) == PlaylistStatus.EXPANDING);
	}
	
	/**
	 * EXPANDING counts as loading and also as saving in isSaving, because one expand request can
	 * end with a save.
	 */
	static boolean isLoading(ContextWrapper contextWrapper)
	{
		PlaylistStatus status = getStatus(contextWrapper);
		return (status == PlaylistStatus.LOADING) ||
			(status == PlaylistStatus.EXPANDING);
	}
	
	static boolean isSaving(ContextWrapper contextWrapper)
	{
		PlaylistStatus status = getStatus(contextWrapper);
		return (status == PlaylistStatus.SAVING) ||
			(status == PlaylistStatus.EXPANDING);
	}
    
    @Override
    public void onCreate()
    {
        super.onCreate();
        // Created here because onCreate runs before any onHandleIntent call; every broadcast in
        // this class depends on it.
        broadcastManager = android.support.v4.content.LocalBroadcastManager.getInstance(this);
    }
    
    @Override
    public void onDestroy()
    {
    	// cancel loading or expanding if the service is stopped
    	if ((status != PlaylistStatus.SAVING) && (loader != null) &&
    			(loader.isLoading() || loader.isSaving()))
    	{
    		// signal to loader it should cancel loading
    		loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
    	}
    	if ((expander != null) && (expander.isPending() || expander.isRunning()))
    	{
    		expander.cancel();
    	}
    	super.onDestroy();
    }

	@Override
	protected void onHandleIntent(Intent intent)
	{
		if (intent == null)
		{
			return;
		}
		String action = intent.getAction();
		if (ACTION_LOAD.equals(action))
		{
			setStatus(PlaylistStatus.LOADING);

			String filename = intent.getStringExtra(EXTRA_FILENAME);
			final long MILLISECS_PER_DAY = 86400000; // 24 * 60 * 60 * 1000
			// One day is the default only when the extra is absent; createLoadIntent always sets
			// 0.
			long maxAgeMillis = intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS,
				MILLISECS_PER_DAY);
			if ((filename == null) || "".equals(filename))
			{
				setStatus(PlaylistStatus.ERROR_LOADING);
				broadcastError(filename, null);
				return;
			}
			Playlist playlist = loadPlaylist(filename, maxAgeMillis);
			// nothing was cancelled
			if ((!cancelled) &&
				((loader == null) || (!loader.isCancelled())) &&
				((expander == null) || (!expander.isCancelled())))
			{
				// check for valid data
				if (playlist != null)
				{
					Intent playlistLoadedIntent = new Intent();
					playlistLoadedIntent.setAction(BROADCAST_PLAYLIST_LOADED);
					playlistLoadedIntent.addCategory(Intent.CATEGORY_DEFAULT);
					// set lastPlaylist to the Playlist we just loaded
					lastPlaylist = playlist;
					playlistLoadedIntent.putExtra(EXTRA_FILENAME, filename);
					playlistLoadedIntent.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
					broadcastManager.sendBroadcast(playlistLoadedIntent);
					return;
				}

				// loadPlaylist returned null without being cancelled, so the status it set
				// (NOT_FOUND, STALE or ERROR_LOADING) is sent along.
				Intent playlistNotLoadedIntent = new Intent();
				playlistNotLoadedIntent.setAction(BROADCAST_PLAYLIST_NOT_LOADED);
				playlistNotLoadedIntent.addCategory(Intent.CATEGORY_DEFAULT);
				playlistNotLoadedIntent.putExtra(EXTRA_STATUS, status.name());
				playlistNotLoadedIntent.putExtra(EXTRA_FILENAME, filename);
				broadcastManager.sendBroadcast(playlistNotLoadedIntent);

				return;
			}
			
			// Replaces any status loadPlaylist recorded, so a cancelled load always reports
			// CANCELLED_LOADING.
			setStatus(PlaylistStatus.CANCELLED_LOADING);
			broadcastError(filename, null);
			
		}
		else if (ACTION_EXPAND.equals(action))
		{
			setStatus(PlaylistStatus.EXPANDING);
			
			Playlist current = lastPlaylist;
			if (current == null)
			{
				setStatus(PlaylistStatus.ERROR_EXPANDING);
				broadcastError(null, null);
				return;
			}
			String playlistId = current.id;
			
			// retrieve arguments common to expanding & saving
			int filesResId = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
			int titlesResId = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
			int descriptionsResId = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
			int trackTypesResId = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);
			String filename = intent.getStringExtra(EXTRA_FILENAME);
			boolean saveAfterExpanding = false;
			// Trace: a null filename makes !"".equals(null) true, so saving still follows if
			// requested, and savePlaylist then reports ERROR_SAVING; an empty filename suppresses
			// saving.
			saveAfterExpanding = 
				!"".equals(filename) &&
				intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING,
				saveAfterExpanding);

			Playlist playlist = null;
			// cancelled before we started expanding?
			if (this.cancelled)
			{
				setStatus(PlaylistStatus.CANCELLED_EXPANDING);
				broadcastError(null, current.id);
				return;
			}
			else
			{
				// retrieve string resources for expanding
				Resources res = this.getResources();
				if (res != null)
				{
					// The expander keeps the current playlist's id and name and copies its other
					// metadata, so the expanded playlist has the same identity with the tracks
					// added.
					expander = new Playlist.PlaylistExpander(current.id, current.name);
					if (expander != null)
					{
						String[] filenames = res.getStringArray(filesResId);
						String[] titles = res.getStringArray(titlesResId);
						String[] descriptions = res.getStringArray(descriptionsResId);
						String[] trackTypes = res.getStringArray(trackTypesResId);
				
						expander.author = current.author;
						expander.description = current.description;
						expander.category = current.category;
						expander.imageUrl = current.imageUrl;
				
						playlist = expander.addTracks(filenames, titles, descriptions, trackTypes).build();
					}
				}
			}
			// Checked after build because onStartCommand can cancel the expander while addTracks
			// is running.
			if ((expander != null) && expander.isCancelled())
			{
				setStatus(PlaylistStatus.CANCELLED_EXPANDING);
				broadcastError(null, playlistId);
				return;
			}
			// not cancelled and null means we had an error expanding
			if (playlist != null)
			{
				setStatus(PlaylistStatus.EXPANDED);
				// notify AudioService that we have a new playlist
				
				AudioService.onPlaylistExpanded(playlist);
				
				if (playlist != null)
				{
					Intent playlistExpandedIntent = new Intent();
					playlistExpandedIntent.setAction(BROADCAST_PLAYLIST_EXPANDED);
					playlistExpandedIntent.addCategory(Intent.CATEGORY_DEFAULT);
					// set lastPlaylist to the expanded Playlist
					lastPlaylist = playlist;
					playlistExpandedIntent.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
					broadcastManager.sendBroadcast(playlistExpandedIntent);
				}
				
				if (saveAfterExpanding)
				{
					savePlaylist(playlist, filename);
				}
			}
			else
			{
				setStatus(PlaylistStatus.ERROR_EXPANDING);
				broadcastError(null, playlistId);
			}
			return;
		}
		// save playlist
		else if (ACTION_SAVE.equals(action))
		{
			setStatus(PlaylistStatus.SAVING);
					
			// filename to save playlist to
			String filename = intent.getStringExtra(EXTRA_FILENAME);
			// Saves whichever playlist was loaded, expanded or set most recently; a null playlist
			// leads to ERROR_SAVING.
			savePlaylist(lastPlaylist, filename);
			return;
		}
		else if (ACTION_CANCEL.equals(action))
		{
			// cancelling is handled in onStartCommand
			return;
		}
	}
	
	@Override
	public int onStartCommand(Intent intent, int flags, int startId)
	{
		if (intent != null)
		{
			String action = intent.getAction();
			if (ACTION_CANCEL.equals(action))
			{
				// cancel our active loaders
				cancelled = true;
				if (loader != null)
				{
					loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
				}
				if (expander != null)
				{
					expander.cancel();
				}
				// Stop PlaylistManager
				this.stopSelf();
			}
		}
		return super.onStartCommand(intent, flags, startId);
	}
}
