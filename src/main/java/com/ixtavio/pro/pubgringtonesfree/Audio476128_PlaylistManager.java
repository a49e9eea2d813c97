/*
 * Runs playlist requests one at a time on the IntentService worker thread: loading a playlist
 * file, expanding the current playlist with tracks from string-array resources, and saving it.
 * Each step records its status in a volatile field and in private SharedPreferences, so the static
 * helpers can read the status from any Context without a live service. The playlist lives in a
 * static field that a successful load or expansion replaces, and that EXPAND and SAVE read.
 * Results go out as local broadcasts carrying the filename, playlist id or status name. A CANCEL
 * intent is handled on the main thread in onStartCommand, so it can stop a loader or expander that
 * the worker thread is still running.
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

public class Audio476128_PlaylistManager extends IntentService {

	/**
	 * Replaced on every load and save. It is volatile because onStartCommand and onDestroy read it
	 * on the main thread while the worker thread uses it.
	 */
	private volatile Playlist.PlaylistLoader playlistLoader;
	private volatile Playlist.PlaylistExpander playlistExpander;
	/**
	 * Static, so it outlives a single service instance; EXPAND and SAVE both read whatever the
	 * last successful load or expansion stored here.
	 */
	private static Playlist currentPlaylist;
	private LocalBroadcastManager localBroadcastManager;
	/**
	 * Only ever set to true, by CANCEL; a new service instance starts with false.
	 */
	private volatile boolean cancelled;
	/**
	 * broadcastError and the NOT_LOADED broadcast read the status from this field, not from
	 * preferences, so setStatus must run before them.
	 */
	private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
	
	private static final String ACTION_PREFIX = "com.ixtavio.pro.pubgringtonesfree.Audio476128.PlaylistManager.";
	private static final String ACTION_LOAD = ACTION_PREFIX + "action.LOAD";
	private static final String ACTION_SAVE = ACTION_PREFIX + "action.SAVE";
	private static final String ACTION_EXPAND = ACTION_PREFIX + "action.EXPAND";
	private static final String ACTION_CANCEL = ACTION_PREFIX + "action.CANCEL";
	private static final String BROADCAST_PLAYLIST_LOADED = ACTION_PREFIX + "broadcast.PLAYLIST_LOADED";
	private static final String BROADCAST_PLAYLIST_NOT_LOADED = ACTION_PREFIX + "broadcast.PLAYLIST_NOT_LOADED";
	private static final String BROADCAST_PLAYLIST_EXPANDED = ACTION_PREFIX + "broadcast.PLAYLIST_EXPANDED";
	private static final String BROADCAST_PLAYLIST_SAVED = ACTION_PREFIX + "broadcast.PLAYLIST_SAVED";
	private static final String BROADCAST_ERROR = ACTION_PREFIX + "broadcast.ERROR";
	private static final String EXTRA_FILENAME = "com.ixtavio.pro.pubgringtonesfree.PlaylistManager.extra.FILENAME";
	private static final String EXTRA_FILES_RES_ID = "com.ixtavio.pro.pubgringtonesfree.PlaylistManager.extra.FILES_RES_ID";
	private static final String EXTRA_TITLES_RES_ID = "com.ixtavio.pro.pubgringtonesfree.PlaylistManager.extra.TITLES_RES_ID";
	private static final String EXTRA_DESCRIPTIONS_RES_ID = "com.ixtavio.pro.pubgringtonesfree.PlaylistManager.extra.DESCRIPTIONS_RES_ID";
	private static final String EXTRA_TRACK_TYPES_RES_ID = "com.ixtavio.pro.pubgringtonesfree.PlaylistManager.extra.TRACK_TYPES_RES_ID";
	private static final String EXTRA_MAX_AGE_MILLISECS = "com.ixtavio.pro.pubgringtonesfree.PlaylistManager.extra.MAX_AGE_MILLISECS";
	private static final String EXTRA_SAVE_AFTER_EXPANDING = "com.ixtavio.pro.pubgringtonesfree.PlaylistManager.extra.SAVE_AFTER_EXPANDING";
	private static final String EXTRA_STATUS = "com.ixtavio.pro.pubgringtonesfree.PlaylistManager.extra.STATUS";
	private static final String EXTRA_PLAYLIST_ID = "com.ixtavio.pro.pubgringtonesfree.PlaylistManager.extra.PLAYLIST_ID";
	/**
	 * The prefix without its trailing dot.
	 */
	private static final String PREFS_NAME = ACTION_PREFIX.substring(0, ACTION_PREFIX.length() - 1);
	private static final String STATUS_KEY = "STATUS";
	/**
	 * 86,400,000 ms, which still fits in an int; it is the default max age when a LOAD intent has
	 * no age extra.
	 */
	private static final int TWENTY_FOUR_HOURS = 1000*60*60*24;

	public Audio476128_PlaylistManager() {

		super("Audio476128_PlaylistManager");
	}

	/**
	 * Reads only the persisted value. Enum valueOf throws IllegalArgumentException if the stored
	 * string is not a PlaylistStatus name.
	 */
	static PlaylistStatus getStatus(ContextWrapper context) {

		PlaylistStatus ps = PlaylistStatus.UNKNOWN;
		
		SharedPreferences prefs = context.getSharedPreferences(PREFS_NAME, MODE_PRIVATE);
		
		if(prefs != null && prefs.contains(STATUS_KEY))
			ps = PlaylistStatus.valueOf(prefs.getString(STATUS_KEY, PlaylistStatus.UNKNOWN.name()));
		
		return ps;
	}

	static boolean isExpanding(ContextWrapper context) {
		
		return getStatus(context) == PlaylistStatus.EXPANDING;
	}

	static boolean isLoadingOrExpanding(ContextWrapper context) {
		
		PlaylistStatus ps = getStatus(context);
		return ps == PlaylistStatus.LOADING || ps == PlaylistStatus.EXPANDING;
	}

	static boolean isSavingOrExpanding(ContextWrapper context) {
		
		PlaylistStatus ps = getStatus(context);
		return ps == PlaylistStatus.SAVING || ps == PlaylistStatus.EXPANDING;
	}
	
	public static String getActionPrefix() {
		return ACTION_PREFIX;
	}
	
	static Playlist getCurrentPlaylist() {

		return currentPlaylist;
	}

	/**
	 * The max age of 0 turns off the age check in loadPlaylist (it needs maxAgeMillis > 0), so the
	 * 24-hour default applies only to LOAD intents built without this extra.
	 */
	static Intent createLoadIntent(Context context, String filename) {

		Intent intent = new Intent(ACTION_LOAD, null, context, Audio476128_PlaylistManager.class);
		intent.putExtra(EXTRA_FILENAME, filename);
		// by default load the playlist regardless of how old it is
		intent.putExtra(EXTRA_MAX_AGE_MILLISECS, 0l);
		return intent;
	}
	
	static void setCurrentPlaylist(Playlist p) {

		currentPlaylist = p;
	}

	/**
	 * commit writes synchronously, so a getStatus call made after this returns already sees the
	 * new value.
	 */
	private void setStatus(PlaylistStatus ps) {
		
		status = ps;
		
		SharedPreferences prefs = getSharedPreferences(PREFS_NAME, MODE_PRIVATE);
		if(prefs != null) {
			SharedPreferences.Editor prefsEditor = prefs.edit();
			if(prefsEditor != null) {
				prefsEditor.putString(STATUS_KEY, ps.name());
				prefsEditor.commit();
			}
		}
	}
	
	@Override
	public void onCreate() {

		super.onCreate();
		localBroadcastManager = LocalBroadcastManager.getInstance(this);
	}

	@Override
    public void onDestroy () {

		// A loader that is saving is left alone while the status is SAVING, so a save in progress
		// is not marked cancelled when the service is destroyed.
		if(status != PlaylistStatus.SAVING) {
			if((playlistLoader != null) && (playlistLoader.isLoading() || playlistLoader.isSaving()))
				playlistLoader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
		}
			
		if((playlistExpander != null) && (playlistExpander.isPending() || playlistExpander.isRunning()))
			playlistExpander.cancel();

		super.onDestroy();
	}
	
	/**
	 * This runs before the intent is queued, so CANCEL takes effect even while onHandleIntent is
	 * busy. The CANCEL intent is still passed to super and later reaches onHandleIntent, where no
	 * branch matches it.
	 */
	@Override
	public int onStartCommand (Intent intent, int flags, int startId) {

		if(intent != null) {
			String action = intent.getAction();
			if(ACTION_CANCEL.equals(action)) {
				cancelled = true;
				if(playlistLoader != null)
					playlistLoader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
				if(playlistExpander != null)
					playlistExpander.cancel();
				stopSelf();
			}
		}
	    return super.onStartCommand(intent, flags, startId);
    }
	
	/**
	 * Returns null for a missing, unreadable, failed, cancelled or stale file; the status set here
	 * tells the caller which case happened.
	 */
	private Playlist loadPlaylist(String filename, long maxAgeMillis) {

		Playlist p = null;
		
		playlistLoader = new Playlist.PlaylistLoader();
		if(playlistLoader != null) {
			try {
				final long now = System.currentTimeMillis();
				// if file doesn't exist an exception is thrown
				playlistLoader.load(this, filename);
				
				// On cancel after open, no status is set here, so it stays LOADING; on failure the
				// status is ERROR_LOADING. Either way the method returns null.
				if(playlistLoader.hasFailed())
					setStatus(PlaylistStatus.ERROR_LOADING);
				if(playlistLoader.isCancelled() || playlistLoader.hasFailed())
					return p;
				
				// Example: maxAgeMillis 86,400,000 and a timestamp 25 hours old give an age of
				// 90,000,000, so the status becomes STALE and p stays null. A timestamp in the
				// future gives a negative age and is also treated as stale.
				final long playlistFileAge = now - playlistLoader.timestamp;
				if(maxAgeMillis > 0 && (playlistFileAge < 0l || playlistFileAge > maxAgeMillis)) {
					setStatus(PlaylistStatus.STALE);
				} else {
					p = playlistLoader.toPlaylist(this);
					setStatus(PlaylistStatus.FRESH);
					// The audio service is told about the load before onHandleIntent broadcasts
					// it.
					AudioService.onPlaylistLoaded(p);
				}
			} catch (FileNotFoundException e) {
				p = null;
				setStatus(PlaylistStatus.NOT_FOUND);
			} catch (IOException e) {
				p = null;
				e.printStackTrace();
				setStatus(PlaylistStatus.ERROR_LOADING);
			}
		}
		
		return p;
	}
	
	/**
	 * A null playlist or a null or empty filename, and any IOException during the save, end in
	 * ERROR_SAVING plus an error broadcast. Only a completed save sends PLAYLIST_SAVED.
	 */
	private void savePlaylist(Playlist p, String filename) {

		if(p == null || filename == null || "".equals(filename)) {
			setStatus(PlaylistStatus.ERROR_SAVING);
			broadcastError(filename, null);
		} else {
			setStatus(PlaylistStatus.SAVING);
			playlistLoader = new Playlist.PlaylistLoader(p);
			if(playlistLoader != null) {
				try {
					playlistLoader.save(this, filename);
					setStatus(PlaylistStatus.SAVED);
					Intent intent = new Intent();
					intent.setAction(BROADCAST_PLAYLIST_SAVED);
					intent.addCategory(Intent.CATEGORY_DEFAULT);
					intent.putExtra(EXTRA_FILENAME, filename);
					localBroadcastManager.sendBroadcast(intent);
				} catch (IOException e) {
					e.printStackTrace();
					setStatus(PlaylistStatus.ERROR_SAVING);
					broadcastError(filename, null);
				}
			}
		}
	}
	
	/**
	 * Empty extras are left out: a null filename or playlist id is simply not added.
	 */
	private void broadcastError(String filename, String playlistId) {
		
		Intent intent = new Intent();
		intent.setAction(BROADCAST_ERROR);
		intent.addCategory(Intent.CATEGORY_DEFAULT);
		intent.putExtra(EXTRA_STATUS, status.name());
		if(filename != null)
			intent.putExtra(EXTRA_FILENAME, filename);
		if(playlistId != null)
			intent.putExtra(EXTRA_PLAYLIST_ID, playlistId);

		localBroadcastManager.sendBroadcast(intent);
	}

	@Override
	protected void onHandleIntent(Intent intent) {
		if (intent != null) {

			String action = intent.getAction();
			
			if (ACTION_LOAD.equals(action)) {
				
				// Set before the filename is checked, so even a rejected request first passes
				// through LOADING.
				setStatus(PlaylistStatus.LOADING);
				
				// try to load the playlist from a file if it exists 
				String filename = intent.getStringExtra(EXTRA_FILENAME);
				// ignore playlists older than 24 hours
				long maxAgeMillis = intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS, TWENTY_FOUR_HOURS);
				// get the playlist
				Playlist p = null;
				
				// A null or empty filename skips loading and ends in ERROR_LOADING.
				if(filename == null || "".equals(filename)) {
					setStatus(PlaylistStatus.ERROR_LOADING);
					broadcastError(filename, null);
				} else {
				
					p = loadPlaylist(filename, maxAgeMillis);
					// A cancel from any source turns the result into CANCELLED_LOADING, even when
					// loadPlaylist returned early and left the status at LOADING.
					if(!cancelled &&
							(playlistLoader == null || !playlistLoader.isCancelled()) &&
							(playlistExpander == null || !playlistExpander.isCancelled())) {
						if (p == null) {
							// broadcast that we couldn't load the playlist
							Intent broadcastIntent = new Intent();
							broadcastIntent.setAction(BROADCAST_PLAYLIST_NOT_LOADED);
							broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
							// The status tells receivers why nothing loaded: STALE, NOT_FOUND or
							// ERROR_LOADING.
							broadcastIntent.putExtra(EXTRA_STATUS, status.name());
							broadcastIntent.putExtra(EXTRA_FILENAME, filename);
							localBroadcastManager.sendBroadcast(broadcastIntent);
						} else {
							// if we got here, it means we got the playlist
							if(p != null) {
								// broadcast that we successfully loaded the playlist
								Intent broadcastIntent = new Intent();
								broadcastIntent.setAction(BROADCAST_PLAYLIST_LOADED);
								broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
								// The static playlist is replaced only after a load that succeeded
								// and was not cancelled.
								currentPlaylist = p;
								broadcastIntent.putExtra(EXTRA_FILENAME, filename);
								broadcastIntent.putExtra(EXTRA_PLAYLIST_ID, p.id);
								localBroadcastManager.sendBroadcast(broadcastIntent);
							}
						}
					} else {
						setStatus(PlaylistStatus.CANCELLED_LOADING);
						broadcastError(filename, null);
					}
				}
			} else if (ACTION_EXPAND.equals(action)) {

				// Set before checking for a current playlist, so a missing playlist moves the
				// status from EXPANDING to ERROR_EXPANDING.
				setStatus(PlaylistStatus.EXPANDING);
				
				Playlist p = getCurrentPlaylist();
				if(p != null) {
					
					String playlistId = p.id;
					
					// start with getting the resource ids for this expansion request
					int filesResId = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
					int titlesResId = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
					int descriptionsResId = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
					int trackTypesResId = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);
					String filename = intent.getStringExtra(EXTRA_FILENAME);
					// A null filename passes this test; savePlaylist then rejects it with
					// ERROR_SAVING.
					boolean saveAfterExpanding = !"".equals(filename) && 
							intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false);		
	
					Playlist expandedPlaylist = null;
					
					// Only checks for a cancel that came before expansion. A cancel during
					// addTracks or build is caught by the isCancelled test after the build.
					if(cancelled) {
						setStatus(PlaylistStatus.CANCELLED_EXPANDING);
						broadcastError(null, p.id);
						return;
					} else if (p != null) {

						Resources resources = getResources();
						if(resources != null) {
							// A new expander for each request. It copies the id, name and metadata
							// from the current playlist, and addTracks receives the four resource
							// arrays in parallel.
							playlistExpander = new Playlist.PlaylistExpander(p.id, p.name);
							if(playlistExpander != null) {
	
								// load the data from the resources into arrays
								String [] files = resources.getStringArray(filesResId);
								String [] titles = resources.getStringArray(titlesResId);
								String [] descriptions = resources.getStringArray(descriptionsResId);
								String [] trackTypes = resources.getStringArray(trackTypesResId);
	
								playlistExpander.description = p.description;
								playlistExpander.imageUrl = p.imageUrl;
								playlistExpander.category = p.category;
								playlistExpander.author = p.author;
	
								expandedPlaylist = playlistExpander.addTracks(files, titles, descriptions, trackTypes).build();
							}
						}
					} 
					
					if(playlistExpander != null && playlistExpander.isCancelled()) {

						// user cancelled expanding the playlist
						setStatus(PlaylistStatus.CANCELLED_EXPANDING);
						broadcastError(null, playlistId);
					} else if(expandedPlaylist != null) {

						// Order: the audio service is told first, then the static playlist is
						// replaced and EXPANDED is broadcast, and only then does the optional save
						// run. With a save, the status goes EXPANDED, then SAVING, then SAVED or
						// ERROR_SAVING.
						setStatus(PlaylistStatus.EXPANDED);
						AudioService.onPlaylistExpanded(expandedPlaylist);
							
						// broadcast that we successfully expanded the playlist
						if(expandedPlaylist != null) {
							
							Intent broadcastIntent = new Intent();
							broadcastIntent.setAction(BROADCAST_PLAYLIST_EXPANDED);
							broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
							currentPlaylist = expandedPlaylist;
							broadcastIntent.putExtra(EXTRA_PLAYLIST_ID, expandedPlaylist.id);
							localBroadcastManager.sendBroadcast(broadcastIntent);
						}
						// also saving after expanding
						if(saveAfterExpanding) {
							
							// save this playlist to storage
							savePlaylist(expandedPlaylist, filename);
						}
					} else {
						setStatus(PlaylistStatus.ERROR_EXPANDING);
						broadcastError(null, playlistId);
					}
				} else {
					// With no current playlist, the error broadcast carries neither a filename nor
					// a playlist id.
					setStatus(PlaylistStatus.ERROR_EXPANDING);
					broadcastError(null, null);
				}
			} else if (ACTION_SAVE.equals(action)) {

				// Saves whatever playlist is current, so it relies on an earlier successful LOAD
				// or EXPAND; if there is none, the playlist is null and savePlaylist reports
				// ERROR_SAVING.
				setStatus(PlaylistStatus.SAVING);
				
				Playlist p = getCurrentPlaylist();
				String filename = intent.getStringExtra(EXTRA_FILENAME);
				
				savePlaylist(p, filename);
			}
		}
	}
}
