/*
 * Runs playlist work on a background worker thread: LOAD reads a playlist file through
 * Playlist.PlaylistLoader and checks its age, EXPAND adds tracks from string-array resources to
 * the current playlist through Playlist.PlaylistExpander, and SAVE writes the current playlist to
 * a file. Each outcome is announced with a LocalBroadcastManager broadcast, while the playlist
 * object itself travels through the static sharedPlaylist field. EXPAND and SAVE therefore work on
 * whatever an earlier LOAD, EXPAND or setSharedPlaylist left there. The status of each step is
 * kept in a volatile field and mirrored into SharedPreferences, where the static getStatus,
 * isLoading, isSaving and isExpanding read it from any context. CANCEL is acted on in
 * onStartCommand instead of waiting its turn in the queue.
 */
package com.ixtavio.pro.pubgringtonesfree;

import android.app.IntentService;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;
import android.support.v4.content.LocalBroadcastManager;

import java.io.FileNotFoundException;
import java.io.IOException;

public class Audio476136_PlaylistManager extends IntentService
{
	/**
	 * Prefix for the action and broadcast names; getPlaylistPrefix returns it to other code, while
	 * extras use PM_EXTRA_PREFIX.
	 */
	private static final String PM_PREFIX = "com.ixtavio.pro.pubgringtonesfree.Audio476136.PlaylistManager.";

	/** Prefix of the intent extras, which do not carry the Audio476136 part. */
	private static final String PM_EXTRA_PREFIX = "com.ixtavio.pro.pubgringtonesfree.PlaylistManager.";

	/**
	 * Requests handled by onHandleIntent; CANCEL is also checked in onStartCommand, which sees
	 * each intent before it is queued.
	 */
	private static final String PM_ACTION_LOAD = PM_PREFIX + "action.LOAD";
	private static final String PM_ACTION_EXPAND = PM_PREFIX + "action.EXPAND";
	private static final String PM_ACTION_SAVE = PM_PREFIX + "action.SAVE";
	private static final String PM_ACTION_CANCEL = PM_PREFIX + "action.CANCEL";

	/**
	 * Every failure and cancellation goes out as ERROR with the status name in STATUS; NOT_LOADED
	 * carries the status of a file that was stale, missing or unreadable.
	 */
	private static final String PM_BROADCAST_PLAYLIST_LOADED = PM_PREFIX + "broadcast.PLAYLIST_LOADED";
	private static final String PM_BROADCAST_PLAYLIST_NOT_LOADED = PM_PREFIX + "broadcast.PLAYLIST_NOT_LOADED";
	private static final String PM_BROADCAST_PLAYLIST_EXPANDED = PM_PREFIX + "broadcast.PLAYLIST_EXPANDED";
	private static final String PM_BROADCAST_PLAYLIST_SAVED = PM_PREFIX + "broadcast.PLAYLIST_SAVED";
	private static final String PM_BROADCAST_ERROR = PM_PREFIX + "broadcast.ERROR";
	
	private static final String PM_EXTRA_STATUS = PM_EXTRA_PREFIX + "extra.STATUS";
	
	private static final String PM_EXTRA_FILENAME = PM_EXTRA_PREFIX + "extra.FILENAME";
	/**
	 * A value of 0 or less turns the age check in loadPlaylist off, as createLoadIntent does.
	 */
	private static final String PM_EXTRA_MAX_AGE_MILLISECS = PM_EXTRA_PREFIX + "extra.MAX_AGE_MILLISECS";

	/**
	 * Ids of string-array resources read by EXPAND; the four arrays are handed to addTracks
	 * together.
	 */
	private static final String PM_EXTRA_FILES_RES_ID = PM_EXTRA_PREFIX + "extra.FILES_RES_ID";
	private static final String PM_EXTRA_TITLES_RES_ID = PM_EXTRA_PREFIX + "extra.TITLES_RES_ID";
	private static final String PM_EXTRA_DESCRIPTIONS_RES_ID = PM_EXTRA_PREFIX + "extra.DESCRIPTIONS_RES_ID";
	private static final String PM_EXTRA_TRACK_TYPES_RES_ID = PM_EXTRA_PREFIX + "extra.TRACK_TYPES_RES_ID";
	
	private static final String PM_EXTRA_PLAYLIST_ID = PM_EXTRA_PREFIX + "extra.PLAYLIST_ID";
	/**
	 * Ignored when FILENAME is an empty string.
	 */
	private static final String PM_EXTRA_SAVE_AFTER_EXPANDING = PM_EXTRA_PREFIX + "extra.SAVE_AFTER_EXPANDING";
	

	/** The sharedPreferences name */
	private static final String SP_PREFNAME = "com.ixtavio.pro.pubgringtonesfree.Audio476136.PlaylistManager";

	/**
	 * Key under which setStatus writes the enum name and getStatus reads it back.
	 */
	private static final String SP_PM_STATUS = "STATUS";
	
	/**
	 * Written from onStartCommand on the main thread and read on the worker thread, hence
	 * volatile; once true it stays true for the life of this service instance.
	 */
	private volatile boolean cancelled;
	
	/**
	 * onDestroy reads it to decide whether a running save is left alone.
	 */
	private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
	
	/**
	 * Replaced on each load, save or expand; kept in fields so onStartCommand and onDestroy can
	 * cancel them from the main thread.
	 */
	private volatile Playlist.PlaylistLoader playlistLoader;
	private volatile Playlist.PlaylistExpander playlistExpander;

	private LocalBroadcastManager broadcastManager;

	/**
	 * Broadcasts carry only the playlist's id and filename; the object itself is reached through
	 * getSharedPlaylist.
	 */
	private static Playlist sharedPlaylist;

	public Audio476136_PlaylistManager()
	{
		super("Audio476136_PlaylistManager");
	}

	@Override
	public void onCreate()
	{
		super.onCreate();

		broadcastManager = LocalBroadcastManager.getInstance(this);
	}
	
	/**
	 * Note that the service may cancel loading or expanding the
	 * playlist when it is destroyed.
	 */
	@Override
	public void onDestroy()
	{
		// With status SAVING the loader is not touched, so a save already running can complete
		// while the service is destroyed; the expander below is cancelled either way.
		if (status != PlaylistStatus.SAVING)
		{
			if (playlistLoader != null)
			{
				if (playlistLoader.isLoading() || playlistLoader.isSaving())
				{
					playlistLoader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
				}
			}
			
		}
		if (playlistExpander != null)
		{
			if (playlistExpander.isPending() || playlistExpander.isRunning())
			{
				playlistExpander.cancel();
			}
		}
		
		super.onDestroy();
	}

	@Override
	protected void onHandleIntent(Intent intent)
	{
		if (intent == null) return;

		final String action = intent.getAction();
		
		if (PM_ACTION_LOAD.equals(action))
		{
			setStatus(PlaylistStatus.LOADING);
			
			String filename = intent.getStringExtra(PM_EXTRA_FILENAME);
			// Defaults to one day.
			long maxAgeMilliSecs = intent.getLongExtra(PM_EXTRA_MAX_AGE_MILLISECS, 86400000L);
			
			// Null and empty names both fail here, before any loader is created.
			if (filename == null || "".equals(filename))
			{
				// Playlist file is a required argument to LOAD.
				setStatus(PlaylistStatus.ERROR_LOADING);
				broadcastError(filename, null);
				
				return;
			}
			
			Playlist playlist = loadPlaylist(filename, maxAgeMilliSecs);
			
			// Checked after loadPlaylist returns: a CANCEL arriving during the load sets these
			// flags from the main thread, and cancellation wins over any playlist that was read.
			if (cancelled || (playlistLoader != null && playlistLoader.isCancelled()) || (playlistExpander != null && playlistExpander.isCancelled()))
			{
				setStatus(PlaylistStatus.CANCELLED_LOADING);
				broadcastError(filename, null);
			}
			else if (playlist == null)
			{
				// The playlist could not be loaded or is stale.
				Intent i = new Intent();
				i.setAction(PM_BROADCAST_PLAYLIST_NOT_LOADED);
				i.addCategory(Intent.CATEGORY_DEFAULT);
				// STATUS tells receivers which case applied: STALE, NOT_FOUND or ERROR_LOADING, as
				// set by loadPlaylist.
				i.putExtra(PM_EXTRA_STATUS, status.name());
				i.putExtra(PM_EXTRA_FILENAME, filename);

				broadcastManager.sendBroadcast(i);
			}
			else
			{
				Intent i = new Intent();
				i.setAction(PM_BROADCAST_PLAYLIST_LOADED);
				i.addCategory(Intent.CATEGORY_DEFAULT);
				// Published in the static field before the broadcast goes out, so code reacting to
				// it finds the playlist through getSharedPlaylist.
				sharedPlaylist = playlist;
				i.putExtra(PM_EXTRA_FILENAME, filename);
				i.putExtra(PM_EXTRA_PLAYLIST_ID, playlist.id);

				broadcastManager.sendBroadcast(i);
			}
			
		}
		else if (PM_ACTION_EXPAND.equals(action))
		{
			setStatus(PlaylistStatus.EXPANDING);
			
			// With nothing stored by an earlier LOAD, EXPAND or setSharedPlaylist, the request
			// fails at once.
			Playlist pl = sharedPlaylist;
			
			if (pl == null)
			{
				// There is no base playlist to expand.
				setStatus(PlaylistStatus.ERROR_EXPANDING);
				broadcastError(null, null);
				
				return;
			}
			
			String playlistId = pl.id;
			
			// All four ids must be supplied; a missing extra gives 0, and getStringArray throws
			// Resources.NotFoundException for an id with no array.
			int filesId = intent.getIntExtra(PM_EXTRA_FILES_RES_ID, 0);
			int titlesId = intent.getIntExtra(PM_EXTRA_TITLES_RES_ID, 0);
			int descsId = intent.getIntExtra(PM_EXTRA_DESCRIPTIONS_RES_ID, 0);
			int trackTypesId = intent.getIntExtra(PM_EXTRA_TRACK_TYPES_RES_ID, 0);
			
			String playlistFilename = intent.getStringExtra(PM_EXTRA_FILENAME);
			
			// An empty FILENAME turns saving off; a missing one does not, and the later
			// savePlaylist then reports ERROR_SAVING.
			boolean saveAfterExpanding = "".equals(playlistFilename) ? false : intent.getBooleanExtra(PM_EXTRA_SAVE_AFTER_EXPANDING, false);
			
			Playlist playlistExpanded = null;
			
			if (cancelled)
			{
				setStatus(PlaylistStatus.CANCELLED_EXPANDING);
				broadcastError(null, pl.id);
				return;
			}
			else if (pl != null)
			{
				// We have a base playlist to extend.
				Resources r = getResources();
				
				if (r != null)
				{
					// Stored in the field before work starts so onStartCommand or onDestroy can
					// cancel it mid-expansion.
					playlistExpander = new Playlist.PlaylistExpander(pl.id, pl.name);
					if (playlistExpander != null)
					{
						String[] files = r.getStringArray(filesId);
						String[] titles = r.getStringArray(titlesId);
						String[] descrs = r.getStringArray(descsId);
						String[] trackTypes = r.getStringArray(trackTypesId);
						
						Playlist.PlaylistExpander pe = playlistExpander;
						
						// Set before the tracks are added so the expanded playlist keeps the base playlist's details.
						pe.description = pl.description;
						pe.imageUrl = pl.imageUrl;
						pe.author = pl.author;
						pe.category = pl.category;
						
						// sharedPlaylist still holds the base playlist here and is replaced only
						// once the result is accepted below.
						playlistExpanded = pe.addTracks(files, titles, descrs, trackTypes).build();
					}
				}
				
			}
			
			// A cancel that reached the expander takes priority over any playlist it may still
			// have built.
			if (playlistExpander != null && playlistExpander.isCancelled())
			{
				setStatus(PlaylistStatus.CANCELLED_EXPANDING);
				broadcastError(null, pl.id);
			}
			else if (playlistExpanded != null)
			{
				setStatus(PlaylistStatus.EXPANDED);

				AudioService.onPlaylistExpanded(playlistExpanded);

				Intent i = new Intent();
				i.setAction(PM_BROADCAST_PLAYLIST_EXPANDED);
				i.addCategory(Intent.CATEGORY_DEFAULT);
				sharedPlaylist = playlistExpanded;
				i.putExtra(PM_EXTRA_PLAYLIST_ID, playlistExpanded.id);
				
				broadcastManager.sendBroadcast(i);
				
				// Saving runs in this same worker call, so status moves from EXPANDED to SAVING
				// and then SAVED or ERROR_SAVING, each with its own broadcast.
				if (saveAfterExpanding)
				{
					savePlaylist(playlistExpanded, playlistFilename);
				}
			}
			else
			{
				setStatus(PlaylistStatus.ERROR_EXPANDING);
				broadcastError(null, playlistId);
			}
		}
		else if (PM_ACTION_SAVE.equals(action))
		{
			// Save playlist
			setStatus(PlaylistStatus.SAVING);
			
			// Writes whatever sharedPlaylist holds now; a null there makes savePlaylist fail with
			// ERROR_SAVING.
			Playlist pl = sharedPlaylist;
			String playlistFilename = intent.getStringExtra(PM_EXTRA_FILENAME);
			
			savePlaylist(pl, playlistFilename);
		}
		else if (PM_ACTION_CANCEL.equals(action))
		{
			// Cancelling is handled in onStartCommand.
		}
	}

	@Override
	public int onStartCommand(Intent intent, int flags, int startId)
	{
		if (intent != null)
		{
			final String action = intent.getAction();
		
			// Because this runs on the main thread, CANCEL takes effect while an earlier request
			// is still on the worker; the CANCEL intent is still queued by super and then ignored
			// by onHandleIntent.
			if (PM_ACTION_CANCEL.equals(action))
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

				// onDestroy follows and cancels an expander still pending or running.
				stopSelf();
			}
		}

		return super.onStartCommand(intent, flags, startId);
	}

	private Playlist loadPlaylist(String filename, long maxAgeMillisecs)
	{
		playlistLoader = new Playlist.PlaylistLoader();
		if (playlistLoader == null) return null;

		try
		{
			// Read before load, so time spent loading does not count toward the file's age.
			long now = System.currentTimeMillis();

			playlistLoader.load(this, filename);

			Playlist playlist = null;

			if (!playlistLoader.isCancelled() && !playlistLoader.hasFailed())
			{
				// Example with the one-day default of 86400000: a timestamp 90000000 ms old
				// exceeds it and gives STALE; a future timestamp gives a negative diff and is
				// STALE too.
				long diff = now - playlistLoader.timestamp;

				if (maxAgeMillisecs > 0 && (diff < 0 || diff > maxAgeMillisecs))
				{
					setStatus(PlaylistStatus.STALE);
				}
				else
				{
					// Only a fresh playlist is converted and passed to AudioService; a stale one
					// returns null.
					playlist = playlistLoader.toPlaylist(this);

					setStatus(PlaylistStatus.FRESH);
					
					AudioService.onPlaylistLoaded(playlist);
					
				}
			}
			else if (playlistLoader.hasFailed())
			{
				setStatus(PlaylistStatus.ERROR_LOADING);
			}

			return playlist;
		}
		catch (FileNotFoundException e)
		{
			// Caught before IOException, its superclass, so a missing file gets its own NOT_FOUND
			// status.
			setStatus(PlaylistStatus.NOT_FOUND);
		}
		catch (IOException e)
		{
			setStatus(PlaylistStatus.ERROR_LOADING);

			e.printStackTrace();
		}

		return null;
	}

	/**
	 * Save the playlist as the specified filename.
	 * 
	 * @param playlist
	 * @param filename
	 */
	private void savePlaylist(Playlist playlist, String filename)
	{
		// Fails without touching any file when there is no playlist or no name.
		if (playlist == null || filename == null || "".equals(filename))
		{
			setStatus(PlaylistStatus.ERROR_SAVING);
			broadcastError(filename, null);
			
			return;
		}
		
		setStatus(PlaylistStatus.SAVING);

		// Must first set the playlistLoader from the playlist.
		playlistLoader = new Playlist.PlaylistLoader(playlist);

		if (playlistLoader == null) return;

		try
		{
			// An IOException skips the SAVED broadcast and falls through to ERROR_SAVING below.
			playlistLoader.save(this, filename);

			setStatus(PlaylistStatus.SAVED);

			Intent intent = new Intent();
			intent.setAction(PM_BROADCAST_PLAYLIST_SAVED);
			intent.addCategory(Intent.CATEGORY_DEFAULT);
			intent.putExtra(PM_EXTRA_FILENAME, filename);

			broadcastManager.sendBroadcast(intent);

			return;
		}
		catch (IOException e)
		{
			e.printStackTrace();
		}
		
		setStatus(PlaylistStatus.ERROR_SAVING);
		broadcastError(filename, null);
	}

	private void setStatus(PlaylistStatus s)
	{
		// The field serves this instance; the stored copy serves the static readers, and commit
		// returns only after the write.
		status = s;
		
		// Stored in SharedPreferences so that other components can read it.
		SharedPreferences sp = getSharedPreferences(SP_PREFNAME, MODE_PRIVATE);
		if (sp != null)
		{
			SharedPreferences.Editor editor = sp.edit();
			if (editor != null)
			{
				editor.putString(SP_PM_STATUS, s.name());
				
				editor.commit();
			}
		}
	}

	/**
	 * Returns UNKNOWN when nothing was stored; valueOf throws IllegalArgumentException for a
	 * stored name that is not a PlaylistStatus constant.
	 */
	static PlaylistStatus getStatus(ContextWrapper cw)
	{
		PlaylistStatus s = PlaylistStatus.UNKNOWN;
		
		SharedPreferences sp = cw.getSharedPreferences(SP_PREFNAME, MODE_PRIVATE);
		if (sp != null && sp.contains(SP_PM_STATUS))
		{
			s = PlaylistStatus.valueOf(sp.getString(SP_PM_STATUS, PlaylistStatus.UNKNOWN.name()));
		}
		
		return s;
	}

	/**
	 * Filename and playlist id are added only when not null, so receivers must allow for either
	 * missing.
	 */
	private void broadcastError(String filename, String playlistId)
	{
		Intent intent = new Intent();
		intent.setAction(PM_BROADCAST_ERROR);
		intent.addCategory(Intent.CATEGORY_DEFAULT);
		intent.putExtra(PM_EXTRA_STATUS, status.name());
		
		if (filename != null) intent.putExtra(PM_EXTRA_FILENAME, filename);
		if (playlistId != null) intent.putExtra(PM_EXTRA_PLAYLIST_ID, playlistId);
		
		broadcastManager.sendBroadcast(intent);
	}
	
	public static String getPlaylistPrefix()
	{
		return PM_PREFIX;
	}
	
	/**
	 * Lets other code provide the playlist that EXPAND and SAVE will use, without a LOAD.
	 */
	static void setSharedPlaylist(Playlist playlist)
	{
		sharedPlaylist = playlist;
	}
	
	static Playlist getSharedPlaylist()
	{
		return sharedPlaylist;
	}
	
	/**
	 * EXPANDING counts as loading here and as saving in isSaving, since an EXPAND request may save
	 * after building the playlist.
	 */
	static boolean isLoading(ContextWrapper cw)
	{
		PlaylistStatus ps = getStatus(cw);
		
		return ps == PlaylistStatus.LOADING || ps == PlaylistStatus.EXPANDING;
	}

	static boolean isSaving(ContextWrapper cw)
	{
		PlaylistStatus ps = getStatus(cw);
		
		return ps == PlaylistStatus.SAVING || ps == PlaylistStatus.EXPANDING;
	}

	static boolean isExpanding(ContextWrapper cw)
	{
		PlaylistStatus ps = getStatus(cw);
		
		return ps == PlaylistStatus.EXPANDING;
	}

	/**
	 * Create an intent to LOAD a playlist.
	 */
	static Intent createLoadIntent(Context context, String filename)
	{
		// A max age of 0 disables the age check in loadPlaylist, so a file read without failure is
		// used however old it is.
		Intent intent = new Intent(PM_ACTION_LOAD, null, context, Audio476136_PlaylistManager.class);
		intent.putExtra(PM_EXTRA_FILENAME, filename);
		intent.putExtra(PM_EXTRA_MAX_AGE_MILLISECS, 0L);

		return intent;
	}
}
