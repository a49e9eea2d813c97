/*
 * Runs playlist work on the IntentService worker thread, one intent at a time: loading a file,
 * expanding the shared playlist, and saving the shared playlist. Each outcome goes into a
 * PlaylistStatus, which is persisted to private SharedPreferences so any context can read it
 * through readStatus. Results are sent as local broadcasts. A successful load or expand replaces
 * the static shared playlist, and expand and save both start from that playlist. Cancel intents
 * are acted on in onStartCommand on the main thread. There they flag the loader and expander that
 * the worker thread checks, which is why those fields are volatile.
 */
package com.ixtavio.pro.pubgringtonesfree;

import android.app.IntentService;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;
import android.support.v4.content.LocalBroadcastManager;

import com.ixtavio.pro.pubgringtonesfree.Playlist.PlaylistExpander;
import com.ixtavio.pro.pubgringtonesfree.Playlist.PlaylistLoader;

import java.io.FileNotFoundException;
import java.io.IOException;

public class Audio476123_PlaylistManager extends IntentService
{
	/**
	 * Static, so it outlives any single service instance. It is set only by a successful load or
	 * expand, and read by expand, save and getSharedPlaylist.
	 */
	private static Playlist sharedPlaylist; 
	/**
	 * In-memory copy of the last value given to setStatus. Broadcasts use it for EXTRA_STATUS, and
	 * onDestroy checks it.
	 */
	private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
	/**
	 * Written on the main thread by onStartCommand and read on the worker thread, hence volatile.
	 */
	private volatile boolean cancelled;
	/**
	 * Replaced on the worker thread for each load or save, and marked CANCELLED from the main
	 * thread by onStartCommand or onDestroy.
	 */
	private volatile PlaylistLoader loader;
	private volatile PlaylistExpander expander;
	/**
	 * Set in onCreate; every broadcast goes through it, so receivers must register with
	 * LocalBroadcastManager.
	 */
	private LocalBroadcastManager broadcaster;
	
	public Audio476123_PlaylistManager()
	{
		// IntentService uses this name for its worker thread.
		super("Audio476123_PlaylistManager");
	}
	
	/**
	 * Builds an ACTION_LOAD intent aimed at this service; the caller still has to start the
	 * service with it.
	 */
	static Intent createLoadIntent(Context context, String playlistFilename)
	{
		Intent intent = new Intent
		(
			ACTION_LOAD, null, context, Audio476123_PlaylistManager.class
		);
		
		intent.putExtra(EXTRA_FILENAME, playlistFilename);
		// 0 means any age allowed
		intent.putExtra(EXTRA_MAX_AGE_MILLISECS, 0l);
		return intent;
	}
	
	/**
	 * Returns a playlist only when the load was neither cancelled nor failed, and the age check
	 * passed. For example, with a one-day limit and a file stamped 25 hours ago, the age is
	 * 90,000,000 ms, which exceeds 86,400,000, so the status becomes STALE and null is returned.
	 * On success it sets FRESH and notifies AudioService before returning.
	 */
	private Playlist loadPlaylist(String playlistFilename, long maxAgeMillisecs)
	{
		Playlist playlist = null;
		loader = new PlaylistLoader();
		
		if (loader != null)
		{
			try
			{
				// The clock is read before loading, so the age is measured from the start of the
				// load rather than its end.
				long currentTimeMillis = System.currentTimeMillis();
				loader.load(this, playlistFilename);
				
				// A cancelled or failed load returns null. A failed load sets ERROR_LOADING; a
				// cancelled one leaves the status to the caller.
				if (!loader.isCancelled() && !loader.hasFailed())
				{
					long ageMillis = currentTimeMillis - loader.timestamp;
					
					// A limit of zero or less skips the age check entirely.
					if (maxAgeMillisecs > 0)
					{
						// we take into account the case when loadedAt
						// is grater then currentTimeMillis
						if (ageMillis < 0 || ageMillis > maxAgeMillisecs)
						{
							setStatus(PlaylistStatus.STALE);
							return playlist;
						}
					}
						
					// Conversion happens only after the age check, so stale data is never turned
					// into a Playlist.
					playlist = loader.toPlaylist(this);
					setStatus(PlaylistStatus.FRESH);
					// AudioService hears of the playlist here, before onHandleIntent makes it
					// shared and broadcasts it.
					AudioService.onPlaylistLoaded(playlist);
				}
				else if (loader.hasFailed())
				{
					setStatus(PlaylistStatus.ERROR_LOADING);
				}
			}
			catch (FileNotFoundException e)
			{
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
	
	// Static method which you may call from any context
	static PlaylistStatus readStatus(ContextWrapper context)
	{
		PlaylistStatus status = PlaylistStatus.UNKNOWN;
		SharedPreferences prefs = context.getSharedPreferences(PREFERENCES_NAME, Context.MODE_PRIVATE);
		
		if (prefs != null)
		{
			if (prefs.contains("STATUS"))
			{
				status = PlaylistStatus.valueOf
				(
					prefs.getString("STATUS", PlaylistStatus.UNKNOWN.name())
				);
			}
		}
		
		return status;
	}
	
	static Playlist getSharedPlaylist()
	{
		return sharedPlaylist;
	}
	
	public static String getActionPrefix()
	{
		return "com.ixtavio.pro.pubgringtonesfree.Audio476123" + ".PlaylistManager.";
	}
	
	static boolean isExpanding(ContextWrapper context)
	{
		return readStatus(context) == PlaylistStatus.EXPANDING;
	}
	
	/**
	 * Like the helpers beside it, this re-reads preferences on every call instead of caching the
	 * status.
	 */
	static boolean isLoadingOrExpanding(ContextWrapper context)
	{
		PlaylistStatus status = readStatus(context);
		return status == PlaylistStatus.LOADING || status == PlaylistStatus.EXPANDING;
	}
	
	static boolean isSavingOrExpanding(ContextWrapper context)
	{
		PlaylistStatus status = readStatus(context);
		return status == PlaylistStatus.SAVING || status == PlaylistStatus.EXPANDING;
	}
	
	static void setSharedPlaylist(Playlist playlist2)
	{
		Audio476123_PlaylistManager.sharedPlaylist = playlist2;
	}
	
	/**
	 * commit() writes synchronously, so once this returns, readStatus in another component sees
	 * the new value. Blocking here is acceptable because it runs on the worker thread.
	 */
	private void setStatus(PlaylistStatus status)
	{
		this.status = status;
		SharedPreferences prefs = getSharedPreferences(PREFERENCES_NAME, Context.MODE_PRIVATE);
		
		if (prefs != null)
		{
			SharedPreferences.Editor editor = prefs.edit();
			
			if (editor != null)
			{
				editor.putString("STATUS", status.name());
				editor.commit();
			}
		}
	}
	
	/**
	 * Reports the current status field, so callers set the status first. A null filename or id is
	 * left out of the intent.
	 */
	private void broadcastError(String filename, String playlistId)
	{
		Intent intent = new Intent();
		intent.setAction(ACTION_BROADCAST_ERROR);
		intent.addCategory(Intent.CATEGORY_DEFAULT);
		intent.putExtra(EXTRA_STATUS, status.name());
		if (filename != null)
			intent.putExtra(EXTRA_FILENAME, filename);
		if (playlistId != null)
			intent.putExtra(EXTRA_PLAYLIST_ID, playlistId);
		broadcaster.sendBroadcast(intent);
	}
	
	/**
	 * Empty or null inputs give ERROR_SAVING without touching the loader. Otherwise a new
	 * PlaylistLoader wraps the playlist and replaces the loader field, so a cancel arriving now
	 * targets the save.
	 */
	private void savePlaylist(Playlist playlist, String filename)
	{
		if (playlist == null || filename == null || "".equals(filename))
		{
			setStatus(PlaylistStatus.ERROR_SAVING);
			broadcastError(filename, null);
			return;
		}
		
		// While SAVING, onDestroy leaves the loader alone.
		setStatus(PlaylistStatus.SAVING);
		loader = new PlaylistLoader(playlist);
		
		if (loader != null)
		{
			try
			{
				loader.save(this, filename);
				setStatus(PlaylistStatus.SAVED);
				Intent intent = new Intent();
				intent.setAction(ACTION_BROADCAST_PLAYLIST_SAVED);
				intent.addCategory(Intent.CATEGORY_DEFAULT);
				intent.putExtra(EXTRA_FILENAME, filename);
				broadcaster.sendBroadcast(intent);
			}
			catch (IOException e)
			{
				e.printStackTrace();
				setStatus(PlaylistStatus.ERROR_SAVING);
				broadcastError(filename, null);
			}
		}
	}
	
	@Override
	public void onCreate()
	{
		super.onCreate();
		broadcaster = LocalBroadcastManager.getInstance(this);
	}
	
	/**
	 * Runs on the main thread as each intent arrives, even while the worker is busy, which is what
	 * lets a cancel reach work in progress. super is still called, so the cancel intent is also
	 * queued, and onHandleIntent ignores it.
	 */
	@Override
	public int onStartCommand(Intent intent, int flags, int startId)
	{
		if (intent != null)
		{
			String action = intent.getAction();
			
			if (ACTION_CANCEL.equals(action))
			{
				cancelled = true; 
				
			    // The loader's state is set directly; the worker sees it through isCancelled.
			    if (loader != null)
				{
                    loader.state = PlaylistLoader.LoaderState.CANCELLED;
				}
			    
			    if (expander != null)
			    	expander.cancel();
			    
				stopSelf();
			}
		}
		
		return super.onStartCommand(intent, flags, startId);
    }

	/**
	 * Dispatches on the action. Load and expand each finish with exactly one outcome broadcast or
	 * error broadcast.
	 */
	@Override
	protected void onHandleIntent(Intent intent)
	{
		if (intent == null)
			return;
		
		String action = intent.getAction();
		
		if (ACTION_LOAD.equals(action))
		{
			// LOADING is written before the filename is validated, so an empty name briefly shows
			// LOADING before ERROR_LOADING.
			setStatus(PlaylistStatus.LOADING);
			String filename = intent.getStringExtra(EXTRA_FILENAME);
			// An intent without this extra uses one day, while createLoadIntent passes 0 to
			// disable the limit.
			long maxAgeMillisecs = intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS, OneDayMillisecs);
			
			if (filename == null || "".equals(filename))
			{
				setStatus(PlaylistStatus.ERROR_LOADING);
				broadcastError(filename, null);
				return;
			}
			
			Playlist playlist = loadPlaylist(filename, maxAgeMillisecs);
			
			// Checked after loadPlaylist returns, so a cancelled load reports CANCELLED_LOADING
			// instead of PLAYLIST_NOT_LOADED.
			if 
			(
				cancelled 
				|| 
				(loader != null && loader.isCancelled()) 
				|| 
				(expander != null && expander.isCancelled())
			)
			{
				setStatus(PlaylistStatus.CANCELLED_LOADING);
				broadcastError(filename, null);
				return;
			}
			
			if (playlist != null)
			{
				if (playlist != null)
				{
					Intent intentSuccess = new Intent();
					intentSuccess.setAction(ACTION_BROADCAST_PLAYLIST_LOADED);
					intentSuccess.addCategory(Intent.CATEGORY_DEFAULT);
					// The playlist is shared before broadcasting, so a receiver calling
					// getSharedPlaylist gets the new one.
					setSharedPlaylist(playlist);
					intentSuccess.putExtra(EXTRA_FILENAME, filename);
					intentSuccess.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
					broadcaster.sendBroadcast(intentSuccess);
				}
			}
			else
			{
				// Carries whatever status loadPlaylist left, such as STALE, NOT_FOUND or
				// ERROR_LOADING.
				Intent intentFailure = new Intent();
				intentFailure.setAction(ACTION_BROADCAST_PLAYLIST_NOT_LOADED);
				intentFailure.addCategory(Intent.CATEGORY_DEFAULT);
				intentFailure.putExtra(EXTRA_STATUS, status.name());
				intentFailure.putExtra(EXTRA_FILENAME, filename);
				broadcaster.sendBroadcast(intentFailure);
			}
		}
		else if (ACTION_EXPAND.equals(action))
		{
			Playlist playlist = null;
			setStatus(PlaylistStatus.EXPANDING);
			// Expansion needs a shared playlist left by an earlier load or expand; without one it
			// reports ERROR_EXPANDING.
			Playlist sourcePlaylist = Audio476123_PlaylistManager.sharedPlaylist;
			String sourcePlaylistId = null;
			
			if (sourcePlaylist != null)
			{
				sourcePlaylistId = sourcePlaylist.id;
			}
			else
			{
				setStatus(PlaylistStatus.ERROR_EXPANDING);
				broadcastError(null, sourcePlaylistId);
				return;
			}
			
			// All four extras are needed: a missing one falls back to 0, which getStringArray
			// cannot resolve.
			int filesResourceId = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
			int titlesResourceId = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
			int descrResourceId = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
			int typesResourceId = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);
			String filename = intent.getStringExtra(EXTRA_FILENAME);
			boolean save = false;
			
			// Only an empty filename disables saving here; a null filename still reads the flag,
			// and savePlaylist then reports ERROR_SAVING.
			if (!"".equals(filename))
				save = intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false);
			
			if (!cancelled)
			{
				if (sourcePlaylist != null)
				{
					Resources resources = getResources();
					
					if (resources != null)
					{
						// The new playlist keeps the source's id, name and metadata fields, and
						// takes its tracks from the four resource arrays passed together to
						// addTracks.
						expander = new PlaylistExpander
						(
							sourcePlaylist.id, 
							sourcePlaylist.name
						);
						
						if (expander != null)
						{
							String[] urls = resources.getStringArray(filesResourceId);
							String[] titles = resources.getStringArray(titlesResourceId);
							String[] descriptions = resources.getStringArray(descrResourceId);
							String[] types = resources.getStringArray(typesResourceId);
							expander.description = sourcePlaylist.description;
							expander.imageUrl = sourcePlaylist.imageUrl;
							expander.author = sourcePlaylist.author;
							expander.category = sourcePlaylist.category;
							playlist = expander.addTracks
							(
								urls, titles, descriptions, types
							)
							.build();
						}
					}
				}
			}
			else
			{
				setStatus(PlaylistStatus.CANCELLED_EXPANDING);
				broadcastError(null, sourcePlaylistId);
				return;
			}
			
			// Catches a cancel flagged while addTracks or build was running.
			if (expander != null && expander.isCancelled())
			{
				setStatus(PlaylistStatus.CANCELLED_EXPANDING);
				broadcastError(null, sourcePlaylistId);
				return;
			}
			
			if (playlist != null)
			{
				setStatus(PlaylistStatus.EXPANDED);
				// Receives the expanded playlist, which becomes shared only below.
				AudioService.onPlaylistExpanded(playlist);
			}
			else
			{
				setStatus(PlaylistStatus.ERROR_EXPANDING);
				broadcastError(null, sourcePlaylistId);
				return;
			}
			
			if (playlist != null)
			{
				Intent intentPlaylistChanged = new Intent();
				intentPlaylistChanged.setAction(ACTION_BROADCAST_PLAYLIST_EXPANDED);
				intentPlaylistChanged.addCategory(Intent.CATEGORY_DEFAULT);
				// The playlist is made shared before the broadcast, and before the optional save,
				// which reads it from its argument.
				setSharedPlaylist(playlist);
				intentPlaylistChanged.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
				broadcaster.sendBroadcast(intentPlaylistChanged);
				
				if (save)
					savePlaylist(playlist, filename);
			}
		}
		else if (ACTION_SAVE.equals(action))
		{
			// Saves whatever playlist is currently shared; if none has been loaded or expanded,
			// savePlaylist reports ERROR_SAVING.
			setStatus(PlaylistStatus.SAVING);
			Playlist playlist = Audio476123_PlaylistManager.sharedPlaylist;
			String filename = intent.getStringExtra(EXTRA_FILENAME);
			savePlaylist(playlist, filename);
		}
		else if (ACTION_CANCEL.equals(action))
		{
			// this is processed in onStartCommand event handler
		}
	}
	
	/**
	 * Flags a loader that is still loading or saving, and a pending or running expander, so
	 * worker-thread work stops early.
	 */
	@Override
	public void onDestroy()
	{
		// we do not cancel it while saving 
		
		if (status != PlaylistStatus.SAVING && loader != null)
		{
			if (loader.isLoading() || loader.isSaving())
				loader.state = PlaylistLoader.LoaderState.CANCELLED;
		}
			
		if (expander != null)
		{
			if (expander.isPending() || expander.isRunning())
				expander.cancel();
		}
		
		super.onDestroy();
	}
	
	/**
	 * Extras use a prefix without the Audio476123 segment that getActionPrefix adds to action
	 * names.
	 */
	public static final String EXTRA_PREFIX = 
			"com.ixtavio.pro.pubgringtonesfree" + ".PlaylistManager.extra.";

	// Actions
	
	public static final String ACTION_LOAD = 
			getActionPrefix() + "action.LOAD";
	public static final String ACTION_EXPAND = 
			getActionPrefix() + "action.EXPAND";
	public static final String ACTION_SAVE = 
			getActionPrefix() + "action.SAVE";
	public static final String ACTION_CANCEL = 
			getActionPrefix() + "action.CANCEL";
	
	/**
	 * Outcome broadcasts are sent through LocalBroadcastManager with CATEGORY_DEFAULT.
	 */
	public static final String ACTION_BROADCAST_PLAYLIST_EXPANDED = 
			getActionPrefix() + "broadcast.PLAYLIST_EXPANDED";
	public static final String ACTION_BROADCAST_PLAYLIST_LOADED = 
			getActionPrefix() + "broadcast.PLAYLIST_LOADED";
	public static final String ACTION_BROADCAST_PLAYLIST_NOT_LOADED =
			getActionPrefix() + "broadcast.PLAYLIST_NOT_LOADED";
	public static final String ACTION_BROADCAST_PLAYLIST_SAVED = 
			getActionPrefix() + "broadcast.PLAYLIST_SAVED";
	public static final String ACTION_BROADCAST_ERROR = 
			getActionPrefix() + "broadcast.ERROR";
	
	public static final String EXTRA_PLAYLIST_ID = EXTRA_PREFIX + "PLAYLIST_ID";
	public static final String EXTRA_FILES_RES_ID = EXTRA_PREFIX + "FILES_RES_ID";
	public static final String EXTRA_TITLES_RES_ID = EXTRA_PREFIX + "TITLES_RES_ID";
	public static final String EXTRA_DESCRIPTIONS_RES_ID = EXTRA_PREFIX + "DESCRIPTIONS_RES_ID";
	public static final String EXTRA_TRACK_TYPES_RES_ID = EXTRA_PREFIX + "TRACK_TYPES_RES_ID";
	// We may want to save the playlist after we expand it
	public static final String EXTRA_SAVE_AFTER_EXPANDING = EXTRA_PREFIX + "SAVE_AFTER_EXPANDING";
	// Filename is used in ACTION_LOAD and ACTION_SAVE
	public static final String EXTRA_FILENAME = EXTRA_PREFIX + "FILENAME";
	/**
	 * Value in milliseconds; zero or less turns off the staleness check in loadPlaylist.
	 */
	public static final String EXTRA_MAX_AGE_MILLISECS = EXTRA_PREFIX + "MAX_AGE_MILLISECS";
	/**
	 * 1000 * 60 * 60 * 24 = 86,400,000, which fits in int arithmetic before being widened to long.
	 */
	public static final long OneDayMillisecs = 1000 * 60 * 60 * 24; 
	// Associated with PlaylistStatus and returned in error broadcast
	public static final String EXTRA_STATUS = EXTRA_PREFIX + "STATUS";

	/**
	 * The file holding the single STATUS key, shared by setStatus and readStatus.
	 */
	private static final String PREFERENCES_NAME = 
			"com.ixtavio.pro.pubgringtonesfree.Audio476123" + ".PlaylistManager"; 
}
