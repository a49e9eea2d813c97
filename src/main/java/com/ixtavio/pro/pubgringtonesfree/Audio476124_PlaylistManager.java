/*
 * Runs playlist load, expand and save requests one at a time on the IntentService worker thread,
 * choosing the work by the intent action. Each step records its progress through setStatus, which
 * keeps the status both in a field and in SharedPreferences, so the static helpers such as
 * readStatus and isExpanding can answer from any component. Results go out as local broadcasts:
 * PLAYLIST_LOADED, PLAYLIST_NOT_LOADED, PLAYLIST_EXPANDED, PLAYLIST_SAVED or ERROR. The loaded or
 * expanded playlist is kept in a static field that EXPAND and SAVE later read, so they have
 * nothing to work on until a playlist has been stored there. CANCEL is handled on the main thread
 * in onStartCommand, which flags the loader and builder the worker thread is using.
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

/**
 * Manages loading, expanding and saving of playlists. 
 * Loading/saving occur on worker threads.
 * Both the loaded playlist as well as the current loading/saving status are
 * available globally within this app process, shared by all components.
 */
public class Audio476124_PlaylistManager extends IntentService {
	/**
	 * Mirrors the last value passed to setStatus; broadcastError and the PLAYLIST_NOT_LOADED
	 * broadcast read it for their STATUS extra, and onDestroy checks it for SAVING.
	 */
	private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
	/**
	 * Loader of the current load or save, kept in a field so onStartCommand and onDestroy, which
	 * run on the main thread, can mark it CANCELLED while the worker thread uses it.
	 */
	private volatile Playlist.PlaylistLoader loader;
	/**
	 * Expander of the latest EXPAND request, reachable from the main thread for cancellation in
	 * the same way; the LOAD branch also checks it for cancellation.
	 */
	private volatile Playlist.PlaylistExpander builder;
	/**
	 * Set only by a CANCEL intent in onStartCommand and read on the worker thread, hence volatile;
	 * it is never set back to false in this class.
	 */
	private volatile  boolean cancelled;
	/**
	 * Assigned in onCreate; every broadcast goes through it, so results reach only receivers
	 * inside this app process.
	 */
	private LocalBroadcastManager broadcaster;
	
	/**
	 * Process-wide playlist, set after a successful LOAD or EXPAND or through setCurrentPlaylist,
	 * and read by EXPAND and SAVE; being static, it outlives any one service instance.
	 */
	private static Playlist currentPlaylist;
	
	/**
	 * An IntentService must have a constructor that takes no arguments
	 */
	public Audio476124_PlaylistManager() {
		super("Audio476124_PlaylistManager");
	}	
	
	/**
	 * Creates a load intent for the given filename.
	 * The maximum file age is set to 0, so the age isn't limited.
	 */
	static Intent createLoadIntent(final Context context, final String filename) {
		// The action string must match the LOAD branch in onHandleIntent; without the MAX_AGE
		// extra, that branch would use its one-day default instead of 0.
		Intent intent = new Intent("com.ixtavio.pro.pubgringtonesfree.Audio476124.PlaylistManager.action.LOAD", null, context, Audio476124_PlaylistManager.class);
		intent.putExtra("com.ixtavio.pro.pubgringtonesfree.PlaylistManager.extra.FILENAME", filename);
		intent.putExtra("com.ixtavio.pro.pubgringtonesfree.PlaylistManager.extra.MAX_AGE_MILLISECS", 0L);
		return intent;
	}
	
	/**
	 * Returns null when loading is cancelled, fails, finds the file stale or throws. On cancel the
	 * status is left unchanged, so it stays LOADING; a failure sets ERROR_LOADING.
	 */
	private Playlist loadPlaylist(final String filename, final long maxFileAgeMillisecs) {
		Playlist playlist = null;
		this.loader = new Playlist.PlaylistLoader();
		if (this.loader != null) {
			PlaylistStatus status = PlaylistStatus.UNKNOWN;
			try {
				// The clock is read before loading, so the age is measured from the moment the
				// request started, not from when the read finished.
				long now = System.currentTimeMillis();
				this.loader.load(this, filename);
				if (this.loader.hasFailed())
					setStatus(PlaylistStatus.ERROR_LOADING);
				if (this.loader.isCancelled() || this.loader.hasFailed())
					return playlist;
				
				long age = now - this.loader.timestamp;
				// Example: with the one-day limit 86400000 and a timestamp 90000000 ms before now,
				// age exceeds the limit and the result is STALE; a negative age, from a timestamp
				// later than now, is also STALE unless the limit is 0 or less.
				if (maxFileAgeMillisecs <= 0 || (age >= 0 && age <= maxFileAgeMillisecs)) {
					playlist = this.loader.toPlaylist(this);
					setStatus(PlaylistStatus.FRESH);
					// AudioService gets the playlist here, before onHandleIntent stores it in
					// currentPlaylist and broadcasts PLAYLIST_LOADED.
					AudioService.onPlaylistLoaded(playlist);
					return playlist;
				}
				else {
					setStatus(PlaylistStatus.STALE);
					return null;
				}
			}
			catch (FileNotFoundException ex) {
				// FileNotFoundException is a subclass of IOException, so its catch must come
				// first; a missing file maps to NOT_FOUND rather than ERROR_LOADING.
				status = PlaylistStatus.NOT_FOUND;
			}
			catch (IOException ex) {
				ex.printStackTrace();
				status = PlaylistStatus.ERROR_LOADING;
			}

			// Reached only from the two catch blocks, because the try block returns on every other
			// path.
			setStatus(status);
		}
		
		return playlist;
	}

	/**
	 * Reads the last stored status from SharedPreferences.
	 */
	static PlaylistStatus readStatus(final ContextWrapper context) {
		PlaylistStatus status = PlaylistStatus.UNKNOWN;
		SharedPreferences prefs = context.getSharedPreferences("com.ixtavio.pro.pubgringtonesfree.Audio476124.PlaylistManager", Context.MODE_PRIVATE);
		// A missing key means no status was ever stored, so UNKNOWN is returned.
		if (prefs == null || !prefs.contains("STATUS"))
			return status;
		
		// valueOf throws IllegalArgumentException for a string that is not a constant name;
		// setStatus only ever writes name() values.
		status = PlaylistStatus.valueOf(prefs.getString("STATUS", PlaylistStatus.UNKNOWN.name()));
		return status;
	}

	static Playlist getCurrentPlaylist() {
		return currentPlaylist;
	}

	/**
	 * Shared start of the action and broadcast strings; the extra keys use a different prefix
	 * without the Audio476124 part, so they cannot be built from this.
	 */
	public static String getActionPrefix() {
		return "com.ixtavio.pro.pubgringtonesfree.Audio476124.PlaylistManager.";
	}

	static void setCurrentPlaylist(final Playlist currentPlaylist) {
		Audio476124_PlaylistManager.currentPlaylist = currentPlaylist;
	}
	
	/**
	 * Reads the stored status rather than the field, so it answers even where no instance of this
	 * service exists.
	 */
	static boolean isExpanding(final ContextWrapper context) {
		boolean result = false;
		PlaylistStatus status = readStatus(context);
		result = (status == PlaylistStatus.EXPANDING);
		
		return result;
	}
	
	/**
	 * True only for LOADING or EXPANDING; UNKNOWN, returned when nothing is stored, gives false.
	 */
	static boolean isLoadingOrExpanding(final ContextWrapper context) {
		boolean result = false;
		PlaylistStatus status = readStatus(context);
		switch (status) {
			case LOADING:
			case EXPANDING:
				result = true;
				break;
			default:
				break;
		}
		
		return result;
	}
	
	/**
	 * True only for SAVING or EXPANDING, using the same stored status.
	 */
	static boolean isSavingOrExpanding(final ContextWrapper context) {
		boolean result = false;
		PlaylistStatus status = readStatus(context);
		switch (status) {
			case SAVING:
			case EXPANDING:
				result = true;
				break;
			default:
				break;
		}
		
		return result;
	}
	
	private void savePlaylist(final Playlist playlist, final String filename) {
		// With no playlist or a null or empty filename, the save fails at once with ERROR_SAVING;
		// the ERROR broadcast then leaves out FILENAME when it is null.
		if (playlist == null || filename == null || "".equals(filename)) {
			setStatus(PlaylistStatus.ERROR_SAVING);
			broadcastError(filename, null);
			return;
		}

		this.setStatus(PlaylistStatus.SAVING);
		// The save reuses the loader field, so a CANCEL arriving meanwhile marks this loader
		// CANCELLED.
		this.loader = new Playlist.PlaylistLoader(playlist);
		if (this.loader != null) {
			try {
				this.loader.save(this, filename);
				this.setStatus(PlaylistStatus.SAVED);

				Intent intent = new Intent();
				intent.setAction("com.ixtavio.pro.pubgringtonesfree.Audio476124.PlaylistManager.broadcast.PLAYLIST_SAVED");
				intent.addCategory(Intent.CATEGORY_DEFAULT);
				intent.putExtra("com.ixtavio.pro.pubgringtonesfree.PlaylistManager.extra.FILENAME", filename);
				// PLAYLIST_SAVED is sent only after save returns without an IOException.
				this.broadcaster.sendBroadcast(intent);
			}
			catch (IOException ex) {
				ex.printStackTrace();
				this.setStatus(PlaylistStatus.ERROR_SAVING);
				broadcastError(filename, null);
			}
		}
	}
	
	/**
	 * Stores the given status in SharedPreferences.
	 */
	private void setStatus(final PlaylistStatus status) {
		// The field is updated first, so a broadcastError right after this call reports the new
		// status.
		this.status = status;
		
		SharedPreferences prefs = getSharedPreferences("com.ixtavio.pro.pubgringtonesfree.Audio476124.PlaylistManager", Context.MODE_PRIVATE);
		if (prefs != null) {
			SharedPreferences.Editor editor = prefs.edit();
			if (editor != null) {
				editor.putString("STATUS", status.name());
				// commit writes synchronously; since this runs on the worker thread, the stored
				// status is current before the next step or broadcast.
				editor.commit();
			}
		}			
	}

	private void broadcastError(final String filename, final String playlistId) {
		Intent intent = new Intent();
		intent.setAction("com.ixtavio.pro.pubgringtonesfree.Audio476124.PlaylistManager.broadcast.ERROR");
		intent.addCategory(Intent.CATEGORY_DEFAULT);
		// STATUS comes from the field, so callers set the failure status before calling this.
		intent.putExtra("com.ixtavio.pro.pubgringtonesfree.PlaylistManager.extra.STATUS", this.status.name());
		if (filename != null)
			intent.putExtra("com.ixtavio.pro.pubgringtonesfree.PlaylistManager.extra.FILENAME", filename);
		if (playlistId != null)
			intent.putExtra("com.ixtavio.pro.pubgringtonesfree.PlaylistManager.extra.PLAYLIST_ID", playlistId);

		this.broadcaster.sendBroadcast(intent);
	}
	
	@Override
	public void onCreate() {
		super.onCreate();
		// onCreate runs before any intent reaches onHandleIntent, so every broadcast can rely on
		// this being set.
		this.broadcaster = LocalBroadcastManager.getInstance(this);
	}
	
	@Override
	public void onDestroy() {
		// While the status is SAVING the loader is left alone, so destroying the service does not
		// flag a save in progress; a running or pending expansion is cancelled either way.
		if (this.status != PlaylistStatus.SAVING) {
			if (this.loader != null) {
				if (this.loader.isLoading() || this.loader.isSaving())
					this.loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
			}
		}
			
		if (this.builder != null) {
			if (this.builder.isRunning() || this.builder.isPending())
				this.builder.cancel();
		}

		super.onDestroy();		
	}
	
	/**
	 * The IntentService calls this method from the default worker thread with
	 * the intent that started the service. When this method returns, IntentService
	 * stops the service, as appropriate.
	 */
	@Override
	protected void onHandleIntent(Intent intent) {
		String filename = "";
		String playlistId = "";

		if (intent != null) {
			final String action = intent.getAction();
			
			if ("com.ixtavio.pro.pubgringtonesfree.Audio476124.PlaylistManager.action.LOAD".equals(action)) {
				// Load playlist from file. Expansion isn't done on the loaded playlist.
				// Playlist loading is done on a worker thread.
				this.setStatus(PlaylistStatus.LOADING);
				filename = intent.getStringExtra("com.ixtavio.pro.pubgringtonesfree.PlaylistManager.extra.FILENAME");
				// defaults to one day
				long maxFileAgeMillisecs = intent.getLongExtra("com.ixtavio.pro.pubgringtonesfree.PlaylistManager.extra.MAX_AGE_MILLISECS", 86400000L);
				if (filename == null || "".equals(filename)) {
					this.setStatus(PlaylistStatus.ERROR_LOADING);
					broadcastError(filename, null);
					return;
				}
				
				Playlist pl = this.loadPlaylist(filename, maxFileAgeMillisecs);
				// Cancellation wins over the load result, so even a playlist that loaded is
				// dropped and CANCELLED_LOADING is reported; the builder test sees an expander
				// left from an earlier EXPAND on this instance.
				if (this.cancelled || (this.loader != null && this.loader.isCancelled()) || (this.builder != null && this.builder.isCancelled())) {
					this.setStatus(PlaylistStatus.CANCELLED_LOADING);
					broadcastError(filename, null);
					return;
				}
				if (pl == null) {
					Intent i = new Intent();
					i.setAction("com.ixtavio.pro.pubgringtonesfree.Audio476124.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
					i.addCategory(Intent.CATEGORY_DEFAULT);
					// STATUS tells receivers why nothing was loaded: STALE, NOT_FOUND or
					// ERROR_LOADING.
					i.putExtra("com.ixtavio.pro.pubgringtonesfree.PlaylistManager.extra.STATUS", this.status.name());
					i.putExtra("com.ixtavio.pro.pubgringtonesfree.PlaylistManager.extra.FILENAME", filename);
					this.broadcaster.sendBroadcast(i);
					return;
				}
	
				if (pl != null) {
					Intent i = new Intent();
					i.setAction("com.ixtavio.pro.pubgringtonesfree.Audio476124.PlaylistManager.broadcast.PLAYLIST_LOADED");
					i.addCategory(Intent.CATEGORY_DEFAULT);
					// The static field is set before the broadcast, so receivers that call
					// getCurrentPlaylist see the new playlist.
					currentPlaylist = pl;
					i.putExtra("com.ixtavio.pro.pubgringtonesfree.PlaylistManager.extra.FILENAME", filename);
					i.putExtra("com.ixtavio.pro.pubgringtonesfree.PlaylistManager.extra.PLAYLIST_ID", pl.id);
					this.broadcaster.sendBroadcast(i);
				}
			}
			else if ("com.ixtavio.pro.pubgringtonesfree.Audio476124.PlaylistManager.action.EXPAND".equals(action)) {
				// Expand the current playlist.
				//
				this.setStatus(PlaylistStatus.EXPANDING);
				
				Playlist currentPlaylist = Audio476124_PlaylistManager.getCurrentPlaylist();
				if (currentPlaylist != null) {
					playlistId = currentPlaylist.id;
				}
				else {
					this.setStatus(PlaylistStatus.ERROR_EXPANDING);
					broadcastError(null, null);					
					return;
				}
				
				Resources res = null;
				Playlist pl = null;
				// The four resource IDs default to 0, which is not a valid resource ID, so callers
				// must pass all of them for getStringArray to succeed.
				int filesResId = intent.getIntExtra("com.ixtavio.pro.pubgringtonesfree.PlaylistManager.extra.FILES_RES_ID", 0);
				int titlesResId = intent.getIntExtra("com.ixtavio.pro.pubgringtonesfree.PlaylistManager.extra.TITLES_RES_ID", 0);
				int descriptionsResId = intent.getIntExtra("com.ixtavio.pro.pubgringtonesfree.PlaylistManager.extra.DESCRIPTIONS_RES_ID", 0);
				int trackTypesResId = intent.getIntExtra("com.ixtavio.pro.pubgringtonesfree.PlaylistManager.extra.TRACK_TYPES_RES_ID", 0);
				filename = intent.getStringExtra("com.ixtavio.pro.pubgringtonesfree.PlaylistManager.extra.FILENAME");
				// default to false
				boolean saveAfterExpanding = (!"".equals(filename) && intent.getBooleanExtra("com.ixtavio.pro.pubgringtonesfree.PlaylistManager.extra.SAVE_AFTER_EXPANDING", false)); 
				if (this.cancelled) {
					this.setStatus(PlaylistStatus.CANCELLED_EXPANDING);
					broadcastError(null, currentPlaylist.id);
					return;
				}
				else if (currentPlaylist != null && (res = this.getResources()) != null) {
					this.builder = new Playlist.PlaylistExpander(currentPlaylist.id, currentPlaylist.name);
					if (this.builder != null) {
						String[] fileNames = res.getStringArray(filesResId);
						String[] titles = res.getStringArray(titlesResId);
						String[] descriptions = res.getStringArray(descriptionsResId);
						String[] trackTypes = res.getStringArray(trackTypesResId);
						// Index, position, shuffle and repeat are carried over, so the expanded
						// playlist keeps the current playback state.
						this.builder.currentIndex = currentPlaylist.getCurrentIndex();
						this.builder.position = currentPlaylist.position;
						this.builder.shuffleMode = currentPlaylist.shuffleMode;
						this.builder.repeatMode = currentPlaylist.repeatMode;
						pl = this.builder.addTracks(fileNames, titles, descriptions, trackTypes).build();					
					}
				}
	
				if (this.builder != null) {
					// Checked again after building, because a CANCEL can cancel the builder while
					// addTracks or build runs.
					if (this.builder.isCancelled()) {
						this.setStatus(PlaylistStatus.CANCELLED_EXPANDING);
						broadcastError(null, playlistId);
						return;
					}
				}
				
				if (pl != null) {
					this.setStatus(PlaylistStatus.EXPANDED);
					// AudioService receives the expanded playlist. The static
					// field switches to pl only afterwards.
					AudioService.onPlaylistExpanded(pl);
					if (pl != null) {
						Intent i = new Intent();
						i.setAction("com.ixtavio.pro.pubgringtonesfree.Audio476124.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
						i.addCategory(Intent.CATEGORY_DEFAULT);
						// The static playlist is replaced before broadcasting, so receivers and
						// the save below use the expanded copy.
						Audio476124_PlaylistManager.currentPlaylist = pl;
						i.putExtra("com.ixtavio.pro.pubgringtonesfree.PlaylistManager.extra.PLAYLIST_ID", pl.id);
						this.broadcaster.sendBroadcast(i);
					}
					if (saveAfterExpanding) {
						this.savePlaylist(pl, filename);
					}
				}
				else {
					this.setStatus(PlaylistStatus.ERROR_EXPANDING);
					broadcastError(null, playlistId);
				}
			}
			else if ("com.ixtavio.pro.pubgringtonesfree.Audio476124.PlaylistManager.action.SAVE".equals(action)) {
				// Saves whatever LOAD or EXPAND last stored; if nothing was stored, savePlaylist
				// reports ERROR_SAVING.
				this.setStatus(PlaylistStatus.SAVING);
				// get the filename from the intent
				filename = intent.getStringExtra("com.ixtavio.pro.pubgringtonesfree.PlaylistManager.extra.FILENAME");
				Playlist pl = Audio476124_PlaylistManager.getCurrentPlaylist();
				this.savePlaylist(pl, filename);
			}
			else if ("com.ixtavio.pro.pubgringtonesfree.Audio476124.PlaylistManager.action.CANCEL".equals(action)) {
				// cancelling is handled in onStartCommand
			}
		}
	}
	
	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		if (intent != null && "com.ixtavio.pro.pubgringtonesfree.Audio476124.PlaylistManager.action.CANCEL".equals(intent.getAction())) {
			// onStartCommand runs on the main thread before the intent is queued, so these flags
			// reach the loader or builder the worker thread is already using instead of waiting
			// behind it.
			this.cancelled = true;
			
			if (this.loader != null) {
				loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
			}
			if (this.builder != null) {
				builder.cancel();
			}
			
			stopSelf();
		}

		// The CANCEL intent is still passed to super, and onHandleIntent does nothing with it.
		return super.onStartCommand(intent, flags, startId);
	}
}
