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
 * Status is kept both in a field and in private shared preferences, so static checks like
 * isLoading can read it without a service instance. Results go out only as local broadcasts.
 */
public class Audio476137_PlaylistManager extends IntentService {
	
	// ---------------------------------------------------------------------------------------------------
	//
	//		PlaylistManager
	//
	//				An IntentService that loads, expands or saves a playlist as a background task.
	//        
	// ---------------------------------------------------------------------------------------------------
	

    // --------------------------------------------------------------------------- Constants ------------------------------------------------------------------

	// Actions that can be requested upon the PlaylistManager service.
	public static final String ACTION_LOAD = "com.ixtavio.pro.pubgringtonesfree.Audio476137.PlaylistManager.action.LOAD";
	public static final String ACTION_EXPAND = "com.ixtavio.pro.pubgringtonesfree.Audio476137.PlaylistManager.action.EXPAND";
	public static final String ACTION_SAVE = "com.ixtavio.pro.pubgringtonesfree.Audio476137.PlaylistManager.action.SAVE";
	public static final String ACTION_CANCEL = "com.ixtavio.pro.pubgringtonesfree.Audio476137.PlaylistManager.action.CANCEL";
	
	// Broadcasts sent by the PlaylistManager service.
	public static final String ACTION_LOADED = "com.ixtavio.pro.pubgringtonesfree.Audio476137.PlaylistManager.broadcast.PLAYLIST_LOADED";
	public static final String ACTION_NOT_LOADED = "com.ixtavio.pro.pubgringtonesfree.Audio476137.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED";
	public static final String ACTION_EXPANDED = "com.ixtavio.pro.pubgringtonesfree.Audio476137.PlaylistManager.broadcast.PLAYLIST_EXPANDED";
	public static final String ACTION_SUCCESS = "com.ixtavio.pro.pubgringtonesfree.Audio476137.PlaylistManager.broadcast.PLAYLIST_SAVED";
	public static final String ACTION_ERROR = "com.ixtavio.pro.pubgringtonesfree.Audio476137.PlaylistManager.broadcast.ERROR";
	
	// Intent extras.
	public static final String EXTRA_FILENAME = "com.ixtavio.pro.pubgringtonesfree.PlaylistManager.extra.FILENAME";
	public static final String EXTRA_STATUS = "com.ixtavio.pro.pubgringtonesfree.PlaylistManager.extra.STATUS";
	public static final String EXTRA_MAX_AGE_MILLISECS = "com.ixtavio.pro.pubgringtonesfree.PlaylistManager.extra.MAX_AGE_MILLISECS";
	public static final String EXTRA_PLAYLIST_ID = "com.ixtavio.pro.pubgringtonesfree.PlaylistManager.extra.PLAYLIST_ID";
	public static final String EXTRA_FILES_RES_ID = "com.ixtavio.pro.pubgringtonesfree.PlaylistManager.extra.FILES_RES_ID";
	public static final String EXTRA_TITLES_RES_ID = "com.ixtavio.pro.pubgringtonesfree.PlaylistManager.extra.TITLES_RES_ID";
	public static final String EXTRA_DESCRIPTIONS_RES_ID = "com.ixtavio.pro.pubgringtonesfree.PlaylistManager.extra.DESCRIPTIONS_RES_ID";
	public static final String EXTRA_TRACK_TYPES_RES_ID = "com.ixtavio.pro.pubgringtonesfree.PlaylistManager.extra.TRACK_TYPES_RES_ID";
	public static final String EXTRA_SAVE_AFTER_EXPANDING = "com.ixtavio.pro.pubgringtonesfree.PlaylistManager.extra.SAVE_AFTER_EXPANDING";

    // --------------------------------------------------------------------------- Static Members -------------------------------------------------------------

	
	// Reference to the last playlist loaded, static to easily share across activities.
	private static Playlist loadedPlaylist;

	
    // ---------------------------------------------------------------------------------------------------------------------------------------------------------
	
	// Local broadcast manager.
	private LocalBroadcastManager broadcastManager;
	
	// Current PlaylistStatus, volatile since it may be checked from other threads.
	private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
	
	// Utility class that does the heavy lifting of loading and saving a playlist.
	private volatile Playlist.PlaylistLoader loader;
	
	// Utility class that does the heavy lifting of expanding a playlist.
	private volatile Playlist.PlaylistExpander expander;
	
	// ---------------------------------------------------------------------------------------------------
	
	// Set once a cancel request has been received.
	private volatile boolean cancelled;
	

	// ---------------------------------------------------------------------------------------------------------------------------------------------------------
	
	
    // =======================================================================================================================================================
    // 
    // Builds the intent that starts loading the given playlist file.
	
	static Intent createLoadIntent(Context context, String filename) {
		// This is an explicit intent, so it always reaches this service whatever other component
		// declares ACTION_LOAD.
		Intent intent = new Intent(ACTION_LOAD, null, context, Audio476137_PlaylistManager.class);
		
		// Add other expected params.
		intent.putExtra(EXTRA_FILENAME, filename);
		// A max age of 0 turns off the staleness check in loadPlaylist, so a playlist of any age
		// is accepted. Without this extra, onHandleIntent would apply its one-day default.
		intent.putExtra(EXTRA_MAX_AGE_MILLISECS, (long)0);

		return intent;
		
	}

	// -------------------------------------------------------------------------------------------------------------------------------------------------------
	//
	private Playlist loadPlaylist(String filename, long maxAgeMillis) {
			
		// Create a new loader utility class that will do the heavy lifting.
		Playlist playlist = null;
		// The loader is kept in a field so that onDestroy and onStartCommand, on the main thread,
		// can flag it as cancelled while it works.
		loader = new Playlist.PlaylistLoader();
		if (loader != null) {
			try {
				// Taken before loading starts, so the age is measured from the start of the
				// request.
				long secs = System.currentTimeMillis();
				loader.load(this, filename);
				
				// If the loader was cancelled, return without changing the status; if it aborted,
				// set ERROR_LOADING.
				if (loader.isCancelled() || loader.hasFailed()) {
					// Set to null to flag failure.
					playlist = null;
					if (loader.hasFailed()) {
						setStatus(PlaylistStatus.ERROR_LOADING);
					}
				}
				
				// See if we're okay to use the playlist we got.
				else {
					// Compute milliseconds between now and when the playlist was last updated.
					secs = (secs - loader.timestamp);
					// For example, with a max age of 86400000 and lastUpdated two days back, the
					// age is 172800000, which is over the limit, so the playlist is STALE and
					// null. A negative age means lastUpdated is in the future and also counts as
					// stale.
					if (maxAgeMillis > 0 && (secs < 0 || secs > maxAgeMillis)) {
						setStatus(PlaylistStatus.STALE);
						playlist = null;
					}
					else {
						playlist = loader.toPlaylist(this);
						setStatus(PlaylistStatus.FRESH);
						
						// AudioService is told only about fresh loads, never stale or failed ones.
						AudioService.onPlaylistLoaded(playlist);
					}
				}
				
			} catch (FileNotFoundException e) {
				// This catch must come before the IOException one, because FileNotFoundException
				// is a subclass of it.
				setStatus(PlaylistStatus.NOT_FOUND);
			} catch (IOException e) {
				e.printStackTrace();
				setStatus(PlaylistStatus.ERROR_LOADING);
			}
		}
		
		// Returns null on cancel, abort, stale or exception. On cancel the status stays LOADING.
		return playlist;
		
	}
	
	// =======================================================================================================================================================

	// Name of the preferences holding the last cached playlist status.
	
	public static final String PLAYLIST_MANAGER_PREFS = "com.ixtavio.pro.pubgringtonesfree.Audio476137.PlaylistManager";		 
	
	/**
	 * Returns UNKNOWN until setStatus has stored a value. The stored string must be a
	 * PlaylistStatus name, since valueOf throws on any other string.
	 */
	static PlaylistStatus readStatus(ContextWrapper context) {
		
		// Pre-assign the least critical status, which should "fail" state-checks.
		PlaylistStatus status = PlaylistStatus.UNKNOWN;

		SharedPreferences prefs = context.getSharedPreferences(PLAYLIST_MANAGER_PREFS, Context.MODE_PRIVATE);
		if (prefs != null && prefs.contains("STATUS")) {
			status = PlaylistStatus.valueOf(prefs.getString("STATUS", PlaylistStatus.UNKNOWN.name()));
		}

		return status;
		
	}
	
	// =======================================================================================================================================================
	
	// Common prefix of this service's names.
	public static String getActionPrefix() {
		// Matches the start of the ACTION_ constants and PLAYLIST_MANAGER_PREFS. The EXTRA_ keys
		// use a different prefix.
		return "com.ixtavio.pro.pubgringtonesfree.Audio476137.PlaylistManager.";
	}
	

	
	
	// =======================================================================================================================================================
	
	static void setLoadedPlaylist(Playlist playlist) {
		// This is static, so the value outlives the service instance and is shared by every caller
		// in the process.
		loadedPlaylist = playlist;
	}

	
	// =======================================================================================================================================================
	
	private void savePlaylist(Playlist playlist, String filename) {
		
		// Null or empty input fails before any loader is created. The status must be set first
		// because broadcastError reads it.
		if (playlist == null || filename == null || "".equals(filename)) {
			setStatus(PlaylistStatus.ERROR_SAVING);
			broadcastError(filename, null);
			return;
		}			
		
		// Setting SAVING before the loader field is replaced keeps onDestroy from cancelling this
		// save.
		setStatus(PlaylistStatus.SAVING);
		
		// Create a new loader utility class that will do the heavy lifting.
		loader = new Playlist.PlaylistLoader(playlist);
		if (loader != null) {
			try {
				loader.save(this, filename);
				// SAVED is written before the success broadcast, so a receiver that calls
				// readStatus sees it.
				setStatus(PlaylistStatus.SAVED);

				Intent intent = new Intent();
				intent.setAction(ACTION_SUCCESS);
				intent.addCategory(Intent.CATEGORY_DEFAULT);
				
				// Add other expected params.
				intent.putExtra(EXTRA_FILENAME, filename);
				// This is a local broadcast, so only receivers in this app process get it.
				broadcastManager.sendBroadcast(intent);
				
			} catch (IOException e) {
				e.printStackTrace();
				setStatus(PlaylistStatus.ERROR_SAVING);
				broadcastError(filename, null);
			}
		}
		
	}
	
	// =======================================================================================================================================================
	
	// Tiny worker to update status and cached value.
	private void setStatus(PlaylistStatus status) {
		
		// The field serves checks on this instance. The preferences serve the static readers.
		this.status = status;

		SharedPreferences prefs = getSharedPreferences(PLAYLIST_MANAGER_PREFS, Context.MODE_PRIVATE);
		if (prefs != null) {
			SharedPreferences.Editor editor = prefs.edit();
			if (editor != null) {
				editor.putString("STATUS", status.name());
			 	// commit writes synchronously, so readStatus sees the new value as soon as this
			 	// returns. The callers shown all run on the worker thread.
			 	editor.commit();
			}
		}

	}
	
	
	// =======================================================================================================================================================	
	// Any errors go out as a simple error broadcast.
	
	private void broadcastError(String filename, String playlistId) {
		Intent intent = new Intent();
		intent.setAction(ACTION_ERROR);
		intent.addCategory(Intent.CATEGORY_DEFAULT);
		// The status reported is whatever the caller set just before. Every caller sets an error
		// or cancel status first.
		intent.putExtra(EXTRA_STATUS, status.name());
		
		// Expand errors pass a null filename, and load and save errors pass a null id. Extras are
		// added only when known.
		if (filename != null)
			intent.putExtra(EXTRA_FILENAME, filename);
		if (playlistId != null)
			intent.putExtra(EXTRA_PLAYLIST_ID, playlistId);

		broadcastManager.sendBroadcast(intent);
		
	}

	
	// =======================================================================================================================================================
	
	static Playlist getLoadedPlaylist() {
		return loadedPlaylist;
	}

	
	// =======================================================================================================================================================
	
	// Checks the cached status of this service.
	
	static boolean isExpanding(ContextWrapper context) {
		return readStatus(context) == PlaylistStatus.EXPANDING;
	}
	
	// =======================================================================================================================================================

	// Checks the cached status of this service.
	
	static boolean isLoading(ContextWrapper context) {
		PlaylistStatus status = readStatus(context);
		// EXPANDING counts as loading.
		return status == PlaylistStatus.LOADING || status == PlaylistStatus.EXPANDING;
	}
	
	// =======================================================================================================================================================

	// Checks the cached status of this service.
	
	static boolean isSaving(ContextWrapper context) {
		PlaylistStatus status = readStatus(context);
		// EXPANDING counts as saving too, since an expand can end in a save.
		return status == PlaylistStatus.SAVING || status == PlaylistStatus.EXPANDING;
	}
	
	// =======================================================================================================================================================

	// The name is used for the worker thread.
	public Audio476137_PlaylistManager() {
		super("Audio476137_PlaylistManager");
	}

	// =======================================================================================================================================================
	
	@Override
	public void onCreate() {
		super.onCreate();
		
		// Set before any work starts, because onHandleIntent runs after onCreate and every
		// broadcast uses it.
		broadcastManager = LocalBroadcastManager.getInstance(this);
		
	}

	// =======================================================================================================================================================
	
	@Override
	public void onDestroy() {
		
		// ---------------------- LOADER ----------------------	
		
		// Don't cancel the loader while it's saving.
		
		if (status != PlaylistStatus.SAVING && loader != null && (loader.isLoading() || loader.isSaving())) {
			// This will trigger a state that the thread will actually interpret and act on.
			loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
		}

		// ---------------------- EXPANDER ----------------------	
		
		if (expander != null && (expander.isPending() || expander.isRunning())) {
			// The expander is cancelled whatever the status, unlike the loader above.
			expander.cancel();
		}
		
		super.onDestroy();
		
	}

	// =======================================================================================================================================================
	
	@Override
	protected void onHandleIntent(Intent intent) {
		// Expect certain actions, and initial handling of errors.
		if (intent != null) {
			String action = intent.getAction();
			if (ACTION_LOAD.equals(action)) {
				
				// LOADING is written before validation, so the error path below replaces it.
				setStatus(PlaylistStatus.LOADING);
				String filename = intent.getStringExtra(EXTRA_FILENAME);
				// Defaults to one day.
				long maxAgeMillis = intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS, 86400000L);
				if (filename == null || "".equals(filename)) {
					setStatus(PlaylistStatus.ERROR_LOADING);
					broadcastError(filename, null);
					return;
				}

				// With the 0 from createLoadIntent there is no age limit. An intent without the
				// extra gets the one-day limit, 24 × 60 × 60 × 1000 = 86400000 ms.
				Playlist playlist = loadPlaylist(filename, maxAgeMillis);
				
				// Check if this service has been cancelled.
				if (cancelled || (loader != null && loader.isCancelled()) || (expander != null && expander.isCancelled())) {
					// Cancellation wins over a successful load. The static loaded playlist is then
					// left as it was.
					setStatus(PlaylistStatus.CANCELLED_LOADING);
					broadcastError(filename, null);
				}					

				// Echo the successful read in a simple callback.
				else if (playlist != null) {
					if (playlist != null) {
						Intent sendIntent = new Intent();
						sendIntent.setAction(ACTION_LOADED);
						sendIntent.addCategory(Intent.CATEGORY_DEFAULT);
						
						// Stored before broadcasting, so receivers calling getLoadedPlaylist get
						// this playlist.
						loadedPlaylist = playlist;
								
						sendIntent.putExtra(EXTRA_FILENAME, filename);
						sendIntent.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
						broadcastManager.sendBroadcast(sendIntent);
					}
				}
				
				// Else broadcast that the playlist was not loaded.
				else {
					Intent sendIntent = new Intent();
					sendIntent.setAction(ACTION_NOT_LOADED);
					sendIntent.addCategory(Intent.CATEGORY_DEFAULT);
					// Gives the reason: STALE, NOT_FOUND or ERROR_LOADING.
					sendIntent.putExtra(EXTRA_STATUS, status.name());
					sendIntent.putExtra(EXTRA_FILENAME, filename);
					broadcastManager.sendBroadcast(sendIntent);
				}
				
				return;

			}

			// ----------------------------------------------------------------------------------
			
			else if (ACTION_EXPAND.equals(action)) {
				setStatus(PlaylistStatus.EXPANDING);

				// This local shadows the static field of the same name.
				Playlist loadedPlaylist = getLoadedPlaylist();
				if (loadedPlaylist == null) {
					setStatus(PlaylistStatus.ERROR_EXPANDING);
					broadcastError(null, null);
					return;
				}
				// The id is captured now for the error broadcasts below.
				String loadedPlaylistId = loadedPlaylist.id;
				Playlist playlist = null;
				
				// 0 is not a valid resource id, so getStringArray throws NotFoundException for any
				// of these four extras that was not supplied.
				int filesResId = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
				int titlesResId = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
				int descriptionsResId = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
				int trackTypesResId = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);
				String filename = intent.getStringExtra(EXTRA_FILENAME);
				// A null filename passes this test. If the flag is set, savePlaylist then rejects
				// it with ERROR_SAVING.
				boolean save = !"".equals(filename) && intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false);
				
				// Check if this service has been cancelled.
				if (cancelled) {
					setStatus(PlaylistStatus.CANCELLED_EXPANDING);
					broadcastError(null, loadedPlaylist.id);
					return;
				}					
				
				else if (loadedPlaylist != null) {
					Resources res = getResources();
					if (res != null) {
						// Stored in the field so that a cancel from onStartCommand or onDestroy
						// can reach it mid-expansion.
						expander = new Playlist.PlaylistExpander(loadedPlaylist.id, 
																 loadedPlaylist.name);
						if (expander != null) {
							String[] files = res.getStringArray(filesResId);
							final String[] titles = res.getStringArray(titlesResId);
							final String[] descriptions = res.getStringArray(descriptionsResId);
							final String[] trackTypes = res.getStringArray(trackTypesResId);
							
							// Carry over the loaded playlist's properties.
							expander.author = loadedPlaylist.author;
							expander.description = loadedPlaylist.description;
							expander.imageUrl = loadedPlaylist.imageUrl;
							expander.category = loadedPlaylist.category;

							playlist = expander.addTracks(files, titles, descriptions, trackTypes).build();
						}
					}
				}
				
				// Also check if the expander was cancelled while it was working.
				if (expander != null && expander.isCancelled()) {
					// A cancel during expansion wins over a built playlist, which is then
					// discarded.
					setStatus(PlaylistStatus.CANCELLED_EXPANDING);
					broadcastError(null, loadedPlaylistId);
				}
				
				// Echo the successful expanding in a simple callback.
				else if (playlist != null) {
					setStatus(PlaylistStatus.EXPANDED);

					// AudioService gets the newly expanded playlist, even though
					// setLoadedPlaylist runs afterwards.
					AudioService.onPlaylistExpanded(playlist);
					
					// Notify listeners.
					if (playlist != null) {
						Intent sendIntent = new Intent();
						sendIntent.setAction(ACTION_EXPANDED);
						sendIntent.addCategory(Intent.CATEGORY_DEFAULT);
						
						// Replaced before broadcasting, so receivers calling getLoadedPlaylist get
						// the expanded playlist.
						setLoadedPlaylist(playlist);
								
						sendIntent.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
						broadcastManager.sendBroadcast(sendIntent);
					}

					// If requested, save the expanded playlist.
					if (save) {
						// Runs after the EXPANDED broadcast. Its outcome arrives as a separate
						// saved or error broadcast, and the status moves on from EXPANDED.
						savePlaylist(playlist, filename); 
					}
				}
				
				else {
					// Reached when resources are null or build returned null.
					setStatus(PlaylistStatus.ERROR_EXPANDING);
					broadcastError(null, loadedPlaylistId);
				}
				
				return;

			}

			// ----------------------------------------------------------------------------------
			
			else if (ACTION_SAVE.equals(action)) {
				// savePlaylist sets SAVING again, or ERROR_SAVING if its arguments are rejected.
				setStatus(PlaylistStatus.SAVING);

    			String filename = intent.getStringExtra(Audio476137_PlaylistManager.EXTRA_FILENAME);
				// Saves whichever playlist the last load or expand stored. If there is none, the
				// result is ERROR_SAVING.
				savePlaylist(getLoadedPlaylist(), filename);

				return;

			}

			// ----------------------------------------------------------------------------------
			
			else if (ACTION_CANCEL.equals(action)) {
				// Cancellation is handled in onStartCommand.
			}
		}
		
	}


	// =======================================================================================================================================================
	
    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {

    	// Check if the service is receiving a cancellation.
		if (intent != null) {
			String action = intent.getAction();
			if (ACTION_CANCEL.equals(action)) {
				// onStartCommand runs on the main thread while onHandleIntent may be busy on the
				// worker thread. So the cancel is flagged here instead of waiting in the queue.
				cancelled = true;
				if (loader != null) {
					loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
				}
				if (expander != null) {
					expander.cancel();
				}
				// The cancel intent is still queued by super below and reaches onHandleIntent as a
				// no-op.
				stopSelf();
			}
		}

        // cancelled is never cleared. Every later LOAD or EXPAND handled by this instance
        // therefore ends as cancelled.
        return super.onStartCommand(intent, flags, startId);
    	
    }

    // =======================================================================================================================================================

	
	
}
