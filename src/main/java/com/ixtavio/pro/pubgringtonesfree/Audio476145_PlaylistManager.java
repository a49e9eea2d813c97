/*
 * Runs playlist jobs on the IntentService worker thread: loading a playlist file, expanding the
 * current playlist with tracks from string-array resources, and saving it back to a file. Callers
 * send ACTION_LOAD, ACTION_EXPAND, ACTION_SAVE or ACTION_CANCEL intents, and results go out as
 * local broadcasts that carry the filename, the playlist id or the status. Each step records a
 * PlaylistStatus both in a field and in shared preferences, so the static getStatus and is*
 * helpers can report progress from any ContextWrapper. Expand and save act on a static current
 * playlist, which an earlier load, expand or setCurrentPlaylist left there. Cancel requests are
 * caught in onStartCommand on the main thread, where they flag the running loader or expander.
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

public class Audio476145_PlaylistManager
	extends
	IntentService
{

// CONSTANTS:
	private static final String ACTION_PLAYLIST_MANAGER = "com.ixtavio.pro.pubgringtonesfree.Audio476145.PlaylistManager";
	// extras use a prefix without the "Audio476145" part
	private static final String EXTRA_PREFIX = "com.ixtavio.pro.pubgringtonesfree.PlaylistManager";

	private static final String ACTION_CANCEL = ACTION_PLAYLIST_MANAGER + ".action.CANCEL";
	private static final String ACTION_EXPAND = ACTION_PLAYLIST_MANAGER + ".action.EXPAND";
	private static final String ACTION_LOAD = ACTION_PLAYLIST_MANAGER + ".action.LOAD";
	private static final String ACTION_SAVE = ACTION_PLAYLIST_MANAGER + ".action.SAVE";

	private static final String BROADCAST_ERROR = ACTION_PLAYLIST_MANAGER + ".broadcast.ERROR";
	private static final String BROADCAST_PLAYLIST_EXPANDED = ACTION_PLAYLIST_MANAGER + ".broadcast.PLAYLIST_EXPANDED";
	private static final String BROADCAST_PLAYLIST_LOADED = ACTION_PLAYLIST_MANAGER + ".broadcast.PLAYLIST_LOADED";
	private static final String BROADCAST_PLAYLIST_NOT_LOADED = ACTION_PLAYLIST_MANAGER + ".broadcast.PLAYLIST_NOT_LOADED";
	private static final String BROADCAST_PLAYLIST_SAVED = ACTION_PLAYLIST_MANAGER + ".broadcast.PLAYLIST_SAVED";
	
	private static final String EXTRA_DESCRIPTIONS_RES_ID = EXTRA_PREFIX + ".extra.DESCRIPTIONS_RES_ID";
	private static final String EXTRA_FILES_RES_ID = EXTRA_PREFIX + ".extra.FILES_RES_ID";
	private static final String EXTRA_FILENAME = EXTRA_PREFIX + ".extra.FILENAME";
	private static final String EXTRA_MAX_AGE_MILLISECS = EXTRA_PREFIX + ".extra.MAX_AGE_MILLISECS";
	private static final String EXTRA_PLAYLIST_ID = EXTRA_PREFIX + ".extra.PLAYLIST_ID";
	private static final String EXTRA_SAVE_AFTER_EXPANDING = EXTRA_PREFIX + ".extra.SAVE_AFTER_EXPANDING";
	private static final String EXTRA_STATUS = EXTRA_PREFIX + ".extra.STATUS";
	private static final String EXTRA_TITLES_RES_ID = EXTRA_PREFIX + ".extra.TITLES_RES_ID";
	private static final String EXTRA_TRACK_TYPES_RES_ID = EXTRA_PREFIX + ".extra.TRACK_TYPES_RES_ID";

	/**
	 * Reusing the action base as the preferences file name gives the status a file of its own;
	 * getStatus and setStatus must open it with this same name and mode 0.
	 */
	private static final String PREFS_NAME = ACTION_PLAYLIST_MANAGER;
	private static final String PREFS_KEY_STATUS = "STATUS";

	public Audio476145_PlaylistManager()
	{
		// IntentService uses this name for its worker thread.
		super("Audio476145_PlaylistManager");
	}

	/**
	 * Builds an explicit LOAD intent for this service. A max age of 0 turns off the staleness
	 * check, because loadPlaylist only tests the age when maxAgeMillis > 0.
	 */
	static Intent createLoadIntent(Context context, String playlistFilename)
	{
		Intent rv = new Intent(ACTION_LOAD, null, context, Audio476145_PlaylistManager.class);
		rv.putExtra(EXTRA_FILENAME, playlistFilename);
		rv.putExtra(EXTRA_MAX_AGE_MILLISECS, 0L);
		return rv;
	}

	/**
	 * Returns the playlist only when the load was neither cancelled nor failed and the data is
	 * fresh; otherwise returns null. STALE, NOT_FOUND and ERROR_LOADING (also for a failed load)
	 * are stored here, while a cancelled load leaves the status the caller set.
	 */
	private Playlist loadPlaylist(String filename, long maxAgeMillis)
	{
		Playlist rv = null;
		PlaylistStatus errStatus = null;
		// The loader is stored in the field rather than a local so that onStartCommand and
		// onDestroy, running on the main thread, can mark it cancelled while it runs.
		this.playlistLoader = new Playlist.PlaylistLoader();
		if (this.playlistLoader != null)
			try
			{
				// The time is taken before load, so the time spent reading the file does not count
				// toward the age.
				long now = System.currentTimeMillis();
				this.playlistLoader.load(this, filename);
				if (!this.playlistLoader.isCancelled()
					&& !this.playlistLoader.hasFailed())
				{
					// calculate how old the data was
					long age = now - this.playlistLoader.timestamp;
					// Worked example with maxAgeMillis 86,400,000: data 90,000,000 ms old is stale
					// and data 1,000 ms old is fresh. A timestamp ahead of now gives a negative
					// age and is also treated as stale.
					if ( (maxAgeMillis > 0)
						&& ( (age < 0) || (age > maxAgeMillis) ) )
					{
						// consider it stale
						errStatus = PlaylistStatus.STALE;
						this.setStatus(errStatus);
					}
					else
					{
						// consider it fresh
						rv = this.playlistLoader.toPlaylist(this);
						this.setStatus(PlaylistStatus.FRESH);
						// AudioService gets the fresh playlist here, before onHandleIntent decides
						// whether to broadcast it as loaded.
						AudioService.onPlaylistLoaded(rv);
					}
				}
				else if (this.playlistLoader.hasFailed())
					this.setStatus(PlaylistStatus.ERROR_LOADING);
			}
			catch (FileNotFoundException e)
			{
				errStatus = PlaylistStatus.NOT_FOUND;
				this.setStatus(errStatus);
			}
			catch (IOException e)
			{
				e.printStackTrace();
				errStatus = PlaylistStatus.ERROR_LOADING;
				this.setStatus(errStatus);
			}
		return rv;
	}

	/**
	 * Reads the status that setStatus last committed, or UNKNOWN if nothing has been stored yet.
	 * valueOf throws IllegalArgumentException if the stored text is not the name of a
	 * PlaylistStatus constant.
	 */
	static PlaylistStatus getStatus(ContextWrapper contextWrapper)
	{
		PlaylistStatus rv = PlaylistStatus.UNKNOWN;
		SharedPreferences prefs = contextWrapper.getSharedPreferences(Audio476145_PlaylistManager.PREFS_NAME, 0);
		if ( (prefs != null)
			&& prefs.contains(Audio476145_PlaylistManager.PREFS_KEY_STATUS) )
			rv = PlaylistStatus.valueOf(prefs.getString(Audio476145_PlaylistManager.PREFS_KEY_STATUS, PlaylistStatus.UNKNOWN.name()));
		return rv;
	}

	/**
	 * This equals ACTION_PLAYLIST_MANAGER plus a dot, so it prefixes every action and broadcast
	 * name. It does not prefix the extra names, which use EXTRA_PREFIX.
	 */
	public static String getActionPrefix()
	{
		return "com.ixtavio.pro.pubgringtonesfree.Audio476145.PlaylistManager.";
	}

	/**
	 * Replaces the shared playlist that later ACTION_EXPAND and ACTION_SAVE requests work on.
	 */
	static void setCurrentPlaylist(Playlist playlist) { Audio476145_PlaylistManager.currentPlaylist = playlist; }

	static Playlist getCurrentPlaylist()
	{
		return Audio476145_PlaylistManager.currentPlaylist;
	}

	static boolean isExpanding(ContextWrapper contextWrapper)
	{
		return Audio476145_PlaylistManager.getStatus(contextWrapper) == PlaylistStatus.EXPANDING;
	}

	/**
	 * These checks read the persisted status, so they only see the step the worker last committed.
	 */
	static boolean isLoadingOrExpanding(ContextWrapper contextWrapper)
	{
		PlaylistStatus status = Audio476145_PlaylistManager.getStatus(contextWrapper);
		return (status == PlaylistStatus.LOADING)
			|| (status == PlaylistStatus.EXPANDING);
	}

	static boolean isSavingOrExpanding(ContextWrapper contextWrapper)
	{
		PlaylistStatus status = Audio476145_PlaylistManager.getStatus(contextWrapper);
		return (status == PlaylistStatus.SAVING)
			|| (status == PlaylistStatus.EXPANDING);
	}

	@Override
	public void onCreate()
	{
		super.onCreate();
		// Every broadcast in this class goes through this manager, so the messages stay within the
		// app's process; the framework calls onCreate before any intent is handled.
		this.localBroadcastManager = android.support.v4.content.LocalBroadcastManager.getInstance(this);
	}

	@Override
	public void onDestroy()
	{
		// Unless the current step is a save, a loader that is still loading or saving is marked
		// CANCELLED. A pending or running expander is cancelled in either case.
		if (this.status != PlaylistStatus.SAVING)
			if ( (this.playlistLoader != null)
				&& (this.playlistLoader.isLoading() || this.playlistLoader.isSaving()) )
				this.playlistLoader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
		if ( (this.playlistExpander != null)
			&& (this.playlistExpander.isPending() || this.playlistExpander.isRunning()) )
			this.playlistExpander.cancel();
		super.onDestroy();
	}

	private void savePlaylist(Playlist playlist, String filename)
	{
		// A null playlist or a null or empty filename fails at once with ERROR_SAVING and an error
		// broadcast, and no file is touched.
		if ( (playlist == null)
			|| (filename == null)
			|| "".equals(filename) )
		{
			this.setStatus(PlaylistStatus.ERROR_SAVING);
			this.broadcastError(filename, null);
		}
		else
		{
			this.setStatus(PlaylistStatus.SAVING);
			// The new loader replaces the field, so a cancel or onDestroy during the save reaches
			// this saver.
			this.playlistLoader = new Playlist.PlaylistLoader(playlist);
			if (this.playlistLoader != null)
				try
				{
					this.playlistLoader.save(this, filename);
					// SAVED is stored only if save returns without an IOException; the broadcast
					// that follows names the file.
					this.setStatus(PlaylistStatus.SAVED);
					Intent broadcastIntent = new Intent();
					broadcastIntent.setAction(BROADCAST_PLAYLIST_SAVED);
					broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
					broadcastIntent.putExtra(EXTRA_FILENAME, filename);
					this.localBroadcastManager.sendBroadcast(broadcastIntent);
				}
				catch (IOException e)
				{
					e.printStackTrace();
					this.setStatus(PlaylistStatus.ERROR_SAVING);
					this.broadcastError(filename, null);
				}
		}
	}

	/**
	 * The field is updated first, then the name is committed synchronously so that a getStatus
	 * call made right after sees the new value. broadcastError reads the field, so callers set the
	 * status before they broadcast.
	 */
	private void setStatus(PlaylistStatus aStatus)
	{
		this.status = aStatus;
		SharedPreferences prefs = this.getSharedPreferences(Audio476145_PlaylistManager.PREFS_NAME, 0);
		if (prefs != null)
		{
			SharedPreferences.Editor editor = prefs.edit();
			if (editor != null)
			{
				editor.putString(Audio476145_PlaylistManager.PREFS_KEY_STATUS, aStatus.name());
				editor.commit();
			}
		}
	}

	/**
	 * Sends BROADCAST_ERROR with the current status name. The filename and playlist id are added
	 * only when non-null, so receivers must allow for either one to be absent.
	 */
	private void broadcastError(String filename, String playlistId)
	{
		Intent broadcastIntent = new Intent();
		broadcastIntent.setAction(BROADCAST_ERROR);
		broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
		broadcastIntent.putExtra(EXTRA_STATUS, this.status.name());
		if (filename != null)
			broadcastIntent.putExtra(EXTRA_FILENAME, filename);
		if (playlistId != null)
			broadcastIntent.putExtra(EXTRA_PLAYLIST_ID, playlistId);
		this.localBroadcastManager.sendBroadcast(broadcastIntent);
	}

	@Override
	protected void onHandleIntent(Intent intent)
	{
		if (intent != null)
		{
			final String action = intent.getAction();
			if (Audio476145_PlaylistManager.ACTION_LOAD.equals(action))
			{
				Intent broadcastIntent = null;
				// LOADING is stored before any checks, so isLoadingOrExpanding reports true while
				// the file is read.
				this.setStatus(PlaylistStatus.LOADING);
				String filename = intent.getStringExtra(EXTRA_FILENAME);
				// Without the extra, the limit is 86,400,000 ms, which is 24 hours.
				long maxAgeMillis = intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS, 86400000L);
				if ( (filename == null)
					|| "".equals(filename) )
				{
					this.setStatus(PlaylistStatus.ERROR_LOADING);
					this.broadcastError(filename, null);
				}
				else
				{
					Playlist playlist = this.loadPlaylist(filename, maxAgeMillis);
					// Cancellation wins over the load result: even a playlist returned by
					// loadPlaylist is dropped, and CANCELLED_LOADING replaces whatever status
					// loadPlaylist stored.
					if (this.cancelled
						|| ( (this.playlistLoader != null)
								&& this.playlistLoader.isCancelled() )
						|| ( (this.playlistExpander != null)
							&& this.playlistExpander.isCancelled() ) )
					{
						this.setStatus(PlaylistStatus.CANCELLED_LOADING);
						this.broadcastError(filename, null);
					}
					else if (playlist != null)
					{
						if (playlist != null)
						{
							broadcastIntent = new Intent();
							broadcastIntent.setAction(BROADCAST_PLAYLIST_LOADED);
							broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
							// The loaded playlist becomes the shared current playlist for later
							// expand and save requests.
							Audio476145_PlaylistManager.currentPlaylist = playlist;
							broadcastIntent.putExtra(EXTRA_FILENAME, filename);
							broadcastIntent.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
							this.localBroadcastManager.sendBroadcast(broadcastIntent);
						}
					}
					else
					{
						broadcastIntent = new Intent();
						broadcastIntent.setAction(BROADCAST_PLAYLIST_NOT_LOADED);
						broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
						// The status is STALE, NOT_FOUND or ERROR_LOADING from loadPlaylist.
						broadcastIntent.putExtra(EXTRA_STATUS, this.status.name());
						broadcastIntent.putExtra(EXTRA_FILENAME, filename);
						this.localBroadcastManager.sendBroadcast(broadcastIntent);
					}
				}
			}
			else if (Audio476145_PlaylistManager.ACTION_EXPAND.equals(action))
			{
				// EXPANDING is stored first, so isExpanding, isLoadingOrExpanding and
				// isSavingOrExpanding report true during the work.
				this.setStatus(PlaylistStatus.EXPANDING);
				Playlist original = Audio476145_PlaylistManager.currentPlaylist;
				if (original != null)
				{
					String originalId = original.id;
					Playlist expanded = null;
					boolean shouldSave = false;
					// A missing resource-id extra gives 0, and getStringArray throws
					// Resources.NotFoundException for an id that names no string array.
					int filesResId = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
					int titlesResId = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
					int descResId = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
					int trackTypesResId = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);
					String playlistFilename = intent.getStringExtra(EXTRA_FILENAME);
					// A save is requested only when the filename is not empty and
					// EXTRA_SAVE_AFTER_EXPANDING is true; that flag defaults to false.
					if (!"".equals(playlistFilename))
						shouldSave = intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false);
					// A cancel that arrived before the work starts ends the request here, before
					// any resources are read.
					if (this.cancelled)
					{
						this.setStatus(PlaylistStatus.CANCELLED_EXPANDING);
						this.broadcastError(null, original.id);
						return;
					}
					else if (original != null)
					{
						Resources resources = this.getResources();
						if (resources != null)
						{
							// The expander is stored in the field so that a cancel from
							// onStartCommand or onDestroy can reach it while it runs.
							this.playlistExpander = new Playlist.PlaylistExpander(original.id,
								original.name);
							if (this.playlistExpander != null)
							{
								String[] files = resources.getStringArray(filesResId);
								String[] titles = resources.getStringArray(titlesResId);
								String[] descriptions = resources.getStringArray(descResId);
								String[] trackTypes = resources.getStringArray(trackTypesResId);
								Playlist.PlaylistExpander expander = this.playlistExpander;
								// The expander is seeded with the original's id and name and is
								// given its description, author, image URL and category. Tracks
								// are then added from the arrays, passed in the order files,
								// titles, descriptions, trackTypes.
								expander.description = original.description;
								expander.author = original.author;
								expander.imageUrl = original.imageUrl;
								expander.category = original.category;
								expanded = expander.addTracks(
									files,
									titles,
									descriptions,
									trackTypes)
									.build();
							}
						}
					}
					// This is checked after the work, so a cancel that arrived during expansion is
					// reported even when build returned a playlist.
					if ( (this.playlistExpander != null)
							&& this.playlistExpander.isCancelled() )
					{
						this.setStatus(PlaylistStatus.CANCELLED_EXPANDING);
						this.broadcastError(null, originalId);
					}
					else if (expanded != null)
					{
						this.setStatus(PlaylistStatus.EXPANDED);
						// AudioService receives the expanded playlist, which also becomes
						// currentPlaylist.
						AudioService.onPlaylistExpanded(expanded);
						if (expanded != null)
						{
							Intent broadcastIntent = new Intent();
							broadcastIntent.setAction(BROADCAST_PLAYLIST_EXPANDED);
							broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
							Audio476145_PlaylistManager.currentPlaylist = expanded;
							broadcastIntent.putExtra(EXTRA_PLAYLIST_ID, expanded.id);
							this.localBroadcastManager.sendBroadcast(broadcastIntent);
						}
						// The save runs after the EXPANDED broadcast, so its statuses, SAVING and
						// then SAVED or ERROR_SAVING, replace EXPANDED.
						if (shouldSave)
							this.savePlaylist(expanded, playlistFilename);
					}
					else
					{
						this.setStatus(PlaylistStatus.ERROR_EXPANDING);
						this.broadcastError(null, originalId);
					}
				}
				else
				{
					// With no current playlist there is nothing to expand, so the error carries
					// neither a filename nor an id.
					this.setStatus(PlaylistStatus.ERROR_EXPANDING);
					this.broadcastError(null, null);
				}
			}
			else if (Audio476145_PlaylistManager.ACTION_SAVE.equals(action))
			{
				String playlistFilename = intent.getStringExtra(EXTRA_FILENAME);
				// SAVING is set before the inputs are checked; savePlaylist turns it into
				// ERROR_SAVING if the playlist or the filename is missing.
				this.setStatus(PlaylistStatus.SAVING);
				this.savePlaylist(Audio476145_PlaylistManager.currentPlaylist, playlistFilename);
			}
			else if (Audio476145_PlaylistManager.ACTION_CANCEL.equals(action))
			{
				// cancelling is handled in onStartCommand
			}
		}
	}

	@Override
	public int onStartCommand(Intent intent, int flags, int startId)
	{
		// This runs on the main thread as each intent arrives, unlike onHandleIntent, which runs
		// queued intents one at a time on the worker thread. A cancel therefore reaches the job
		// already running instead of waiting behind it. The CANCEL intent is still passed to super
		// and queued, and onHandleIntent ignores it.
		if ( (intent != null)
			&& Audio476145_PlaylistManager.ACTION_CANCEL.equals(intent.getAction()) )
		{
			this.cancelled = true;
			if (this.playlistLoader != null)
				this.playlistLoader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
			if (this.playlistExpander != null)
				this.playlistExpander.cancel();
			// stopSelf asks the framework to destroy the service, which leads to onDestroy.
			this.stopSelf();
		}
		return super.onStartCommand(intent, flags, startId);
	}

	/**
	 * This field is written on the main thread by onStartCommand and read by the worker in
	 * onHandleIntent, which is why it and the loader and expander fields are volatile.
	 */
	private volatile boolean cancelled;
	private android.support.v4.content.LocalBroadcastManager localBroadcastManager;
	private volatile Playlist.PlaylistExpander playlistExpander;
	private volatile Playlist.PlaylistLoader playlistLoader;
	/**
	 * Mirrors the last status set by setStatus; onDestroy and broadcastError read it.
	 */
	private volatile PlaylistStatus status =
		PlaylistStatus.UNKNOWN;


	/**
	 * Static, so it outlives each service instance and is shared by load, expand, save and the
	 * static accessors.
	 */
	private static Playlist currentPlaylist = null;

}
