/*
 * Runs playlist work on an IntentService worker thread. LOAD reads a playlist file and checks its
 * age, EXPAND builds a fuller playlist from four string-array resources, and SAVE writes the
 * current playlist to a file. Each step records a PlaylistStatus both in a volatile field and in
 * SharedPreferences, so other components can poll it through the static helpers, and reports its
 * outcome as a local broadcast. The static currentPlaylist links the actions: LOAD and EXPAND set
 * it, and EXPAND and SAVE read it, so EXPAND and SAVE only succeed after an earlier LOAD or
 * EXPAND. A CANCEL intent is caught in onStartCommand, before it is queued, and flags the running
 * loader or expander.
 */
package com.nordatro;

import android.app.IntentService;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;
import android.support.v4.content.LocalBroadcastManager;

import java.io.FileNotFoundException;
import java.io.IOException;

public class Audioplayer_1589029577_f088dab4ba_PlaylistManager extends IntentService {
	/**
	 * Shared by action names and broadcast names, so receivers can build filters from
	 * getActionPrefix.
	 */
	private static final String ACTION_PREFIX = "com.nordatro.Audioplayer_1589029577_f088dab4ba.PlaylistManager.";

	public  static String getActionPrefix() {
		return ACTION_PREFIX;
	}

	// Actions
	private static final String ACTION_CANCEL = ACTION_PREFIX + "action.CANCEL";
	private static final String ACTION_SAVE = ACTION_PREFIX + "action.SAVE";
	private static final String ACTION_EXPAND = ACTION_PREFIX + "action.EXPAND";
	private static final String ACTION_LOAD = ACTION_PREFIX + "action.LOAD";
	
	// Extras
	private static final String EXTRA_PREFIX = "com.nordatro.PlaylistManager.";

	/**
	 * Extra keys use their own prefix, separate from ACTION_PREFIX; senders and receivers must use
	 * these exact strings.
	 */
	private static final String EXTRA_FILENAME = EXTRA_PREFIX + "extra.FILENAME";
	private static final String EXTRA_FILES_RES_ID = EXTRA_PREFIX + "extra.FILES_RES_ID";
	private static final String EXTRA_DESCRIPTIONS_RES_ID = EXTRA_PREFIX + "extra.DESCRIPTIONS_RES_ID";
	private static final String EXTRA_TRACK_TYPES_RES_ID = EXTRA_PREFIX + "extra.TRACK_TYPES_RES_ID";
	private static final String EXTRA_TITLES_RES_ID = EXTRA_PREFIX + "extra.TITLES_RES_ID";
	private static final String EXTRA_MAX_AGE_MILLISECS = EXTRA_PREFIX + "extra.MAX_AGE_MILLISECS";
	private static final String EXTRA_SAVE_AFTER_EXPANDING = EXTRA_PREFIX + "extra.SAVE_AFTER_EXPANDING";
	private static final String EXTRA_PLAYLIST_ID = EXTRA_PREFIX + "extra.PLAYLIST_ID";
	private static final String EXTRA_STATUS = EXTRA_PREFIX + "extra.STATUS";
	
	// Broadcasts
	
	private static final String BROADCAST_PREFIX = ACTION_PREFIX + "broadcast.";
	/**
	 * Every error path sends BROADCAST_ERROR carrying EXTRA_STATUS, so receivers tell failures
	 * apart by the status name rather than by the action.
	 */
	private static final String BROADCAST_PLAYLIST_LOADED = BROADCAST_PREFIX + "PLAYLIST_LOADED";
	private static final String BROADCAST_PLAYLIST_NOT_LOADED = BROADCAST_PREFIX + "PLAYLIST_NOT_LOADED";
	private static final String BROADCAST_PLAYLIST_SAVED = BROADCAST_PREFIX + "PLAYLIST_SAVED";
	private static final String BROADCAST_PLAYLIST_EXPANDED = BROADCAST_PREFIX + "PLAYLIST_EXPANDED";
	private static final String BROADCAST_ERROR = BROADCAST_PREFIX + "ERROR";

	// default max age is 1 day (24hrs)
	private static final long DEFAULT_MAX_AGE_MILLISECS = 24*60*60*1000L;

	// SharedPreferences file holding the status
	private static final String PREFS_NAME = "com.nordatro.Audioplayer_1589029577_f088dab4ba.PlaylistManager";

	// Status saved in SharedPreferences
	private static final String STATUS_KEY = "STATUS";
	
	/**
	 * Static, so the playlist outlives one service instance and is visible to the static
	 * accessors; written by load and expand, read by expand and save.
	 */
	private static Playlist currentPlaylist;
	
	/**
	 * Volatile because onHandleIntent assigns these on the worker thread while onStartCommand and
	 * onDestroy read them on the main thread to cancel.
	 */
	private volatile Playlist.PlaylistLoader fileStore; 
	private volatile Playlist.PlaylistExpander expander;

	private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
	/**
	 * Set only by a CANCEL intent and never cleared in this class.
	 */
	private volatile boolean cancelled;

	private LocalBroadcastManager localBroadcastManager;
	
	static void setCurrentPlaylist(Playlist currentPlaylist) {
		Audioplayer_1589029577_f088dab4ba_PlaylistManager.currentPlaylist = currentPlaylist;
	}
	
	static Playlist getCurrentPlaylist() {
		return currentPlaylist;
	}
	
	/**
	 * Updates the in-memory status and the persisted copy together, so getStatus from another
	 * component sees the same value.
	 */
	private void setStatus(PlaylistStatus status) {
		this.status = status;
		saveStatus(STATUS_KEY, status);
	}

	private void saveStatus(String key, PlaylistStatus statusValue) {
		SharedPreferences sharedPreferences = getSharedPreferences(PREFS_NAME, MODE_PRIVATE);
		if (sharedPreferences != null) {
			SharedPreferences.Editor editor = sharedPreferences.edit();
			if (editor != null) {
				String statusString = statusValue.name();
				editor.putString(key, statusString);
				// commit writes synchronously, so the status is stored before the next step's
				// broadcast goes out.
				editor.commit();
			}
		}
	}
	
	/**
	 * Reads the persisted status; returns UNKNOWN when nothing has been stored yet.
	 */
	static PlaylistStatus getStatus(ContextWrapper contextWrapper) {
		PlaylistStatus status = PlaylistStatus.UNKNOWN;

		SharedPreferences sharedPreferences = contextWrapper.getSharedPreferences(PREFS_NAME, MODE_PRIVATE);
		if (sharedPreferences != null) {
			if (sharedPreferences.contains(STATUS_KEY)) {
				// valueOf throws IllegalArgumentException if the stored string is not a
				// PlaylistStatus name.
				status = PlaylistStatus.valueOf(sharedPreferences.getString(STATUS_KEY, PlaylistStatus.UNKNOWN.name()));
			} 
		}

		return status;
	}

	static boolean isExpanding(ContextWrapper contextWrapper) {
		return getStatus(contextWrapper) == PlaylistStatus.EXPANDING;
	}

	static boolean isLoadingOrExpanding(ContextWrapper contextWrapper) {
		PlaylistStatus status = getStatus(contextWrapper);
		return  status == PlaylistStatus.LOADING || status == PlaylistStatus.EXPANDING; 
	}
	
	static boolean isSavingOrExpanding(ContextWrapper contextWrapper) {
		PlaylistStatus status = getStatus(contextWrapper);
		return  status == PlaylistStatus.SAVING || status == PlaylistStatus.EXPANDING; 
	}

	/**
	 * Creates an intent for action Load of the given file. A max age of
	 * zero means the loaded playlist never goes stale.
	 * 
	 * @see IntentService
	 */
	static Intent createLoadIntent(Context startContext, String filename) {
		Intent intent = new Intent(ACTION_LOAD, null, startContext, Audioplayer_1589029577_f088dab4ba_PlaylistManager.class);
		intent.putExtra(EXTRA_FILENAME, filename);
		// Zero turns off the staleness check in loadPlaylist; without this extra the 24-hour
		// default would apply.
		intent.putExtra(EXTRA_MAX_AGE_MILLISECS, 0L);
		return intent;
	}
	
	/**
	 * Makes the loaded playlist current and broadcasts that it was loaded.
	 */
	private void broadcastPlaylistLoaded(Playlist playlist, String filename) {
		Intent broadcastIntent = new Intent();
		broadcastIntent.setAction(BROADCAST_PLAYLIST_LOADED);
		broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
		// The current playlist is replaced before the broadcast is sent, so a receiver reading
		// getCurrentPlaylist sees the new one.
		setCurrentPlaylist(playlist);
		broadcastIntent.putExtra(EXTRA_FILENAME, filename);
		broadcastIntent.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
		localBroadcastManager.sendBroadcast(broadcastIntent);
	}
	
	/**
	 * Broadcasts that the playlist was saved to the given file.
	 */
	private void broadcastPlaylistSaved(String filename) {
		Intent broadcastIntent = new Intent();
		broadcastIntent.setAction(BROADCAST_PLAYLIST_SAVED);
		broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
		broadcastIntent.putExtra(EXTRA_FILENAME, filename);
		localBroadcastManager.sendBroadcast(broadcastIntent);
	}
	
	/**
	 * Either identifier may be null and is then left out of the intent.
	 */
	private void broadcastError(String filename, String playlistId) {
		Intent broadcastIntent = new Intent();
		broadcastIntent.setAction(BROADCAST_ERROR);
		broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
		broadcastIntent.putExtra(EXTRA_STATUS, status.name());
		if (filename != null) {
			broadcastIntent.putExtra(EXTRA_FILENAME, filename);
		}
		if (playlistId != null) {
			broadcastIntent.putExtra(EXTRA_PLAYLIST_ID, playlistId);
		}
		localBroadcastManager.sendBroadcast(broadcastIntent);
	}
	
	public Audioplayer_1589029577_f088dab4ba_PlaylistManager() {
		super("Audioplayer_1589029577_f088dab4ba_PlaylistManager");
	}

	/** Called when the service is first created. */
	@Override
	public void onCreate() {
		super.onCreate();
		// Created here because the broadcast helpers need it.
		localBroadcastManager = LocalBroadcastManager.getInstance(this);
	}
	
	/** Called when the service is destroyed. */
	@Override
	public void onDestroy() {
		// A save in progress is not marked cancelled, so destroying the service does not interrupt
		// writing the file.
		if (status != PlaylistStatus.SAVING) {
			if (fileStore != null && (fileStore.isLoading() || fileStore.isSaving())) {
				fileStore.state = Playlist.PlaylistLoader.PlaylistFileState.CANCELLED;
			}
	    }
		if (expander != null && (expander.isStarted() || expander.isExpanding())) {
			expander.cancel();
		}
		super.onDestroy();
	}
	
	/**
	 * onStartCommand runs on the main thread before the intent is queued, so CANCEL takes effect
	 * even while onHandleIntent is busy with an earlier intent.
	 */
	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		if (intent != null) {
			final String action = intent.getAction();
			if (ACTION_CANCEL.equals(action)) {
				cancelled = true;
				if (fileStore != null) {
					fileStore.state = Playlist.PlaylistLoader.PlaylistFileState.CANCELLED;
				}

				if (expander != null) {
					expander.cancel();	
				}
				// The CANCEL intent is still passed to super below and reaches onHandleIntent,
				// where it does nothing.
				stopSelf();
			}
		}
		return super.onStartCommand(intent, flags, startId);
	}
	
	@Override
	protected void onHandleIntent(Intent intent) {	
		if (intent != null) {
			final String action = intent.getAction();
			if (ACTION_LOAD.equals(action)) {
				this.setStatus(PlaylistStatus.LOADING);
				String filename = intent.getStringExtra(EXTRA_FILENAME);
				// Falls back to one day when the extra is absent; createLoadIntent always supplies
				// zero.
				long maxAgeMillis = intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS, DEFAULT_MAX_AGE_MILLISECS);
				if (filename == null || "".equals(filename)) {
					this.setStatus(PlaylistStatus.ERROR_LOADING);
					broadcastError(filename, null);
				} else {
					Playlist playlist = loadPlaylist(filename, maxAgeMillis);
					// Cancellation is checked after loading, so a cancelled load reports
					// CANCELLED_LOADING even if a playlist was read.
					if (cancelled || (fileStore != null && fileStore.isCancelled()) ||  (expander != null && expander.isCancelled())) {
						this.setStatus(PlaylistStatus.CANCELLED_LOADING);
						broadcastError(filename, null);
					} else {
						if (playlist != null) {
							broadcastPlaylistLoaded(playlist, filename);
						} else {
							// Sent when no playlist came back without an error broadcast;
							// EXTRA_STATUS then carries what loadPlaylist set, such as STALE,
							// NOT_FOUND or ERROR_LOADING.
							Intent broadcastIntent = new Intent();
							broadcastIntent.setAction(BROADCAST_PLAYLIST_NOT_LOADED);
							broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
							broadcastIntent.putExtra(EXTRA_STATUS, status.name());
							broadcastIntent.putExtra(EXTRA_FILENAME, filename);
							localBroadcastManager.sendBroadcast(broadcastIntent);
						}
					}
				}

			} else if (ACTION_EXPAND.equals(action)) {
		    	 
				this.setStatus(PlaylistStatus.EXPANDING);
		         
		    	Playlist playlist;

		    	// Get the playlist to expand 
				Playlist playlistToExpand = getCurrentPlaylist();
		         
				if (playlistToExpand != null) {
			    	String playlistId = playlistToExpand.id;
					
					int filesResId = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
					int titlesResId = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
					int descriptionsResId = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
					int trackProfileTypesResId = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);
			        String filename = intent.getStringExtra(EXTRA_FILENAME);
			        // A null filename passes this check; savePlaylist later rejects it with
			        // ERROR_SAVING.
			        boolean saveAfterExpanding = !"".equals(filename) && intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false);
					

			 		// A CANCEL that came in before this intent stops the expansion before any
			 		// resources are read.
			 		if (cancelled) {  	
				    	this.setStatus(PlaylistStatus.CANCELLED_EXPANDING);
					    broadcastError(null, playlistToExpand.id);
					    return;
			 		} else { 		
 		         
				        if (playlistToExpand != null) {
				        	Resources resources = getResources();
				        	if (resources != null) {
					        	
								// Kept in the field so onStartCommand and onDestroy can cancel it
								// while expand runs.
								expander = new Playlist.PlaylistExpander(playlistToExpand.id, playlistToExpand.name);

								if (expander != null) {
						        	String[] files = resources.getStringArray(filesResId);
						        	String[] titles = resources.getStringArray(titlesResId);
						        	String[] descriptions = resources.getStringArray(descriptionsResId);
						        	String[] trackProfileTypes = resources.getStringArray(trackProfileTypesResId);
							    	// The expander inherits the source playlist's URL prefixes and
							    	// extensions so expanded tracks resolve the same way.
							    	expander.urlPrefix = playlistToExpand.urlPrefix;
							    	expander.audioFileExtension = playlistToExpand.audioFileExtension;
							    	expander.movieUrlPrefix = playlistToExpand.movieUrlPrefix;
							    	expander.movieFileExtension = playlistToExpand.movieFileExtension;
							    	playlist = expander.expand(files, titles, descriptions, trackProfileTypes).toPlaylist();
								} else {
									playlist = null;
								}
			      			} else {
			      				playlist = null;
			      			}
			      		} else {
			      			playlist = null;
			      		}
			      	
			      	
			 		}

			        // Cancellation wins over a result, so a cancelled expansion never becomes
			        // current or gets saved.
			        if (expander != null && expander.isCancelled()) {
				    	this.setStatus(PlaylistStatus.CANCELLED_EXPANDING);
					    broadcastError(null, playlistId);
			        } else if (playlist != null) {
			    	    this.setStatus(PlaylistStatus.EXPANDED);
				    	
			    	    // The audio service is told before the broadcast and before the playlist
			    	    // becomes current.
			    	    AudioService.onPlaylistExpanded(playlist);

				     	if (playlist != null) {
					        Intent broadcastIntent = new Intent();
					        broadcastIntent.setAction(BROADCAST_PLAYLIST_EXPANDED);
					        broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
					        setCurrentPlaylist(playlist);
					        broadcastIntent.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
					        localBroadcastManager.sendBroadcast(broadcastIntent);
				     	}
				     	
				     	// The save uses the expanded playlist passed in, not whatever is current,
				     	// and sets its own SAVING, SAVED or ERROR_SAVING status afterwards.
				     	if (saveAfterExpanding) {
				     		savePlaylist(playlist, filename);
				     	}
			        } else {
			    	    this.setStatus(PlaylistStatus.ERROR_EXPANDING);
				        broadcastError(null, playlistId);
			        }
			 		
			        
				} else {
			        // No current playlist to expand
			        this.setStatus(PlaylistStatus.ERROR_EXPANDING);
			        broadcastError(null, null);					
				}  
		}
         else if (ACTION_SAVE.equals(action)) {
				this.setStatus(PlaylistStatus.SAVING);
				// Saves whatever load or expand last made current; null leads to ERROR_SAVING.
				final Playlist playlistToSave = getCurrentPlaylist();
				String filename = intent.getStringExtra(EXTRA_FILENAME);
				savePlaylist(playlistToSave, filename);
			} else if (ACTION_CANCEL.equals(action)) {
				// cancelling is handled in onStartCommand
			}
		}
	}

	/**
	 * Returns a playlist only when it loaded and is fresh; otherwise returns null and leaves the
	 * reason in status.
	 */
	private Playlist loadPlaylist(String filename, long maxAgeMillis) {

		Playlist playlist = null;
		long nowMillis;
		long ageMillis;

		fileStore = new Playlist.PlaylistLoader();
		if (fileStore != null) {
			try {
				// Time is taken before load, so a slow read does not count against the playlist's
				// age.
				nowMillis = System.currentTimeMillis();
				fileStore.load(this, filename);
				if (!fileStore.isCancelled() && !fileStore.isFailed()) {
					// verify that playlist isn't stale - zero for max age means that it never goes stale
					ageMillis = nowMillis - fileStore.timestamp;
					// Example: maxAge 86,400,000 ms and a timestamp two days old gives age
					// 172,800,000 > maxAge, so STALE and null; a timestamp in the future (negative
					// age) also counts as stale.
					if (maxAgeMillis > 0 && (ageMillis < 0 || ageMillis > maxAgeMillis)) {
						this.setStatus(PlaylistStatus.STALE);
					} else {
						playlist = fileStore.createPlaylist(this);
						this.setStatus(PlaylistStatus.FRESH);

						// The audio service hears of the playlist only on the fresh path.
						AudioService.onPlaylistLoaded(playlist);					
					}
				} else if (fileStore.isFailed()) {
					this.setStatus(PlaylistStatus.ERROR_LOADING);
				}
			} catch (FileNotFoundException e) {
				this.setStatus(PlaylistStatus.NOT_FOUND);
			} catch (IOException e1) {
				e1.printStackTrace();
				this.setStatus(PlaylistStatus.ERROR_LOADING);
			}	
		}
		
		return playlist;
	}

	private void savePlaylist(final Playlist playlistToSave,
			String filename) {

		// All three inputs are required; any missing one ends the call with an error broadcast.
		if (playlistToSave == null || filename == null || "".equals(filename)) {
			this.setStatus(PlaylistStatus.ERROR_SAVING);
			broadcastError(filename, null);
		} else { 

			this.setStatus(PlaylistStatus.SAVING);

			// Replaces the loader field, so a later CANCEL or onDestroy acts on this save's store.
			fileStore = new Playlist.PlaylistLoader(playlistToSave);
			if (fileStore != null) {
				try {
					fileStore.save(this, filename);
					// SAVED and the saved broadcast follow only a save that threw no IOException.
					this.setStatus(PlaylistStatus.SAVED);
					broadcastPlaylistSaved(filename);
				} catch (IOException e) {
					e.printStackTrace();
					this.setStatus(PlaylistStatus.ERROR_SAVING);
					broadcastError(filename, null);
				}
			}
		}
	}
}
