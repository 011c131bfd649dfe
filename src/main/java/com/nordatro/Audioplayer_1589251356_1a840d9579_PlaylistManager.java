/*
 * Runs playlist work on the IntentService worker thread, one intent at a time: LOAD reads a
 * playlist file, EXPAND rebuilds the current playlist from string-array resources, and SAVE writes
 * the current playlist to a file. The three actions share the static currentPlaylist, so EXPAND
 * and SAVE act on whatever LOAD or setCurrentPlaylist stored last. Each step goes through
 * setStatus, which writes the status to a volatile field and to SharedPreferences, so the static
 * helpers can query it from other components. Results go out as local broadcasts. CANCEL is
 * handled on the main thread in onStartCommand, through flags and loader state that the worker
 * checks once its work returns.
 */
package com.nordatro;

import android.app.IntentService;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;
import android.support.v4.content.LocalBroadcastManager;
import android.text.format.DateUtils;

import java.io.FileNotFoundException;
import java.io.IOException;

/**
 * A service that manages, creates and saves playlists.
 */
public class Audioplayer_1589251356_1a840d9579_PlaylistManager extends IntentService {

    /**
     * Returns the common start of this class's action strings; for example, the LOAD action is
     * this prefix followed by "action.LOAD".
     */
    public static String getActionPrefix() {
        return "com.nordatro.Audioplayer_1589251356_1a840d9579.PlaylistManager.";
    }

    /**
     * The current playlist.
     */
    private static Playlist currentPlaylist;
    
    /**
     * The (volatile) status of the work currently performed, or the latest performed.
     */
    private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;

    /**
     * Indicates that the running process has been aborted.
     */
    private volatile boolean cancelled;

    /**
     * Loader for the playlist file; invoked from the worker thread, cancelled from the main thread
     */
    private volatile Playlist.PlaylistLoader fileLoader;
    
    /**
     * Builder for playlists; invoked from the worker thread, cancelled from the main thread
     */
    private volatile Playlist.PlaylistExpander builder;
    
    /**
     * Broadcaster for events
     */
    private LocalBroadcastManager broadcaster;

    /**
     * IntentService uses this name for its worker thread.
     */
    public Audioplayer_1589251356_1a840d9579_PlaylistManager() {
        super("Audioplayer_1589251356_1a840d9579_PlaylistManager");
    }

    /**
     * Sets the current playlist.
     */
    static void setCurrentPlaylist(Playlist newValue) {
        // EXPAND and SAVE read whatever playlist is stored here at the moment they run.
        currentPlaylist = newValue;
    }

    /**
     * Returns the current playlist.
     */
    static Playlist getCurrentPlaylist() {
        return currentPlaylist;
    }
    
    @Override
    public void onCreate() {
        super.onCreate();
        // IntentService calls onCreate before any intent reaches onHandleIntent, so every
        // broadcast helper can rely on this being set.
        broadcaster = LocalBroadcastManager.getInstance(this);
    }

    @Override
    public void onDestroy() {
    	// While the status is SAVING, the loader is not touched, so a running save is not
    	// cancelled here; under any other status, a loading or saving loader is marked CANCELLED.
    	if (status != PlaylistStatus.SAVING) {
	    	//Cancel a playlist load that is in progress
	    	if (fileLoader != null && (fileLoader.isLoading() || fileLoader.isSaving())) {
	    		// Cancelling works by writing the loader's state directly, and loadPlaylist
	    		// detects it through isCancelled().
	    		fileLoader.state = Playlist.PlaylistLoader.PlaylistFileState.CANCELLED;
	    	}
    	}
    	
    	//Cancel a playlist expand that is in progress
    	if (builder != null && (builder.isStarted() || builder.isExpanding())) {
    		// The expander is cancelled whatever the status, so an EXPAND never outlives the
    		// service.
    		builder.cancel();
    	}
    	
        super.onDestroy();
    }

    /**
     * Handles the CANCEL action immediately, before the intent is queued for onHandleIntent().
     */
    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
    	// onStartCommand runs on the main thread even while the worker is busy, so CANCEL takes
    	// effect at once instead of waiting behind earlier queued intents.
    	if (intent != null && "com.nordatro.Audioplayer_1589251356_1a840d9579.PlaylistManager.action.CANCEL".equals(intent.getAction())) {
    		// The flag is never cleared in this class, so it stays set for every later intent this
    		// instance handles; LOAD checks it after loading and EXPAND checks it before
    		// expanding.
    		cancelled = true;
    		if (fileLoader != null) {
   				fileLoader.state = Playlist.PlaylistLoader.PlaylistFileState.CANCELLED;
   			}
    			
			if (builder != null) {
				builder.cancel();
			}
    		
			//After a cancel no further work is to be done
    		stopSelf();
    	}
    	
        // Every intent, CANCEL included, is still queued for onHandleIntent, where CANCEL does
        // nothing.
        return super.onStartCommand(intent, flags, startId);
    }

    @Override
    protected void onHandleIntent(Intent intent) {
    	// IntentService can deliver a null intent, and such an intent is ignored.
    	if (intent == null) {
    		return;
    	}
    	
        final String action = intent.getAction();
        if ("com.nordatro.Audioplayer_1589251356_1a840d9579.PlaylistManager.action.LOAD".equals(action)) {
            setStatus(PlaylistStatus.LOADING);
            final String filename = intent.getStringExtra("com.nordatro.PlaylistManager.extra.FILENAME");
            // When the extra is absent, the maximum age is one day; createLoadIntent passes 0,
            // which turns off the age check in loadPlaylist.
            long maxAge = intent.getLongExtra("com.nordatro.PlaylistManager.extra.MAX_AGE_MILLISECS", DateUtils.DAY_IN_MILLIS);
            
            //An empty filename is an error
            if (filename == null || "".equals(filename)) {
            	setStatus(PlaylistStatus.ERROR_LOADING);
            	broadcastError(filename, null);
            	return;
            }

            // loadPlaylist sets the status itself and returns a playlist only in the FRESH case;
            // it returns null when the file is stale, not found, failed or cancelled.
            Playlist playlist = loadPlaylist(filename, maxAge);
            
            //If cancelled just return
            if (cancelled || (fileLoader != null && fileLoader.isCancelled()) || (builder != null && builder.isCancelled())) {
            	// The check also looks at builder, which may be left over from an earlier EXPAND
            	// handled by this instance.
            	setStatus(PlaylistStatus.CANCELLED_LOADING);
            	broadcastError(filename, null);
			    return;
            }
            
        	// The STATUS extra tells receivers why nothing was loaded, for example NOT_FOUND or
        	// STALE, as set by loadPlaylist.
        	if (playlist == null) {
			    Intent result = new Intent();
			    result.setAction("com.nordatro.Audioplayer_1589251356_1a840d9579.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
			    result.addCategory(Intent.CATEGORY_DEFAULT);
			    result.putExtra("com.nordatro.PlaylistManager.extra.STATUS", status.name());
			    result.putExtra("com.nordatro.PlaylistManager.extra.FILENAME", filename);
				broadcaster.sendBroadcast(result);
	            return;
		    }
        	
        	//Broadcast PlaylistLoaded with ID of loaded (fresh) playlist
            currentPlaylist = playlist;

		    // Only a fresh load replaces currentPlaylist and announces the new playlist's id.
		    Intent result = new Intent();
		    result.setAction("com.nordatro.Audioplayer_1589251356_1a840d9579.PlaylistManager.broadcast.PLAYLIST_LOADED");
		    result.addCategory(Intent.CATEGORY_DEFAULT);
		    result.putExtra("com.nordatro.PlaylistManager.extra.FILENAME", filename);
		    result.putExtra("com.nordatro.PlaylistManager.extra.PLAYLIST_ID", playlist.id);
		    broadcaster.sendBroadcast(result);
		    
        } else if ("com.nordatro.Audioplayer_1589251356_1a840d9579.PlaylistManager.action.EXPAND".equals(action)) {
        	//An expand in progress is cancelled from onDestroy() and onStartCommand()
        	setStatus(PlaylistStatus.EXPANDING);
        	// Stays null if no resources are available, which leads to ERROR_EXPANDING below.
        	Playlist playlist = null;
			
        	// The static field is read once, so the whole expansion works on one playlist even if
        	// setCurrentPlaylist is called meanwhile.
        	final Playlist extractedPlaylist = currentPlaylist;
        	if (extractedPlaylist == null) {
        		setStatus(PlaylistStatus.ERROR_EXPANDING);
        		broadcastError(null, null);
        		return;
        	}
        	// The id is kept so that the cancel and error broadcasts below can name the playlist.
        	String playlistId = extractedPlaylist.id;
        	
            // Each id must name a string-array resource; the four arrays are passed to the
            // expander together.
            final int filesResId = intent.getIntExtra("com.nordatro.PlaylistManager.extra.FILES_RES_ID", 0);
            final int titlesResId = intent.getIntExtra("com.nordatro.PlaylistManager.extra.TITLES_RES_ID", 0);
            final int descriptionsResId = intent.getIntExtra("com.nordatro.PlaylistManager.extra.DESCRIPTIONS_RES_ID", 0);
            final int trackTypesResId = intent.getIntExtra("com.nordatro.PlaylistManager.extra.TRACK_TYPES_RES_ID", 0);
            final String filename = intent.getStringExtra("com.nordatro.PlaylistManager.extra.FILENAME");
            // A null filename passes this test: with SAVE_AFTER_EXPANDING true, saveAfterExpanding
            // is true, and savePlaylist then reports ERROR_SAVING.
            final boolean saveAfterExpanding = !"".equals(filename) && intent.getBooleanExtra("com.nordatro.PlaylistManager.extra.SAVE_AFTER_EXPANDING", false);
            
            if (cancelled) {
            	setStatus(PlaylistStatus.CANCELLED_EXPANDING);
            	broadcastError(null, extractedPlaylist.id);
            	return;
            } else if (extractedPlaylist != null) {
        		//Playlist is loaded
            	Resources resources = getResources();
            	if (resources != null) {
            		// The expander is stored in the field before expand() runs, so onStartCommand
            		// and onDestroy can cancel it from the main thread mid-expansion.
            		builder = new Playlist.PlaylistExpander(extractedPlaylist.id, extractedPlaylist.name);
					if (builder != null) {
		            	String[] fileList = resources.getStringArray(filesResId);
		        		String[] titleList = resources.getStringArray(titlesResId);
		        		String[] descriptionList = resources.getStringArray(descriptionsResId);
		        		String[] trackTypeList = resources.getStringArray(trackTypesResId);

		        		// Carries the loaded playlist's folder, type description, default URL and
		        		// separator over to the expander before it expands.
		        		builder.folder = extractedPlaylist.folder;
		        		builder.typeDescription = extractedPlaylist.typeDescription;
		        		builder.defaultUrl = extractedPlaylist.defaultUrl;
				        builder.titleDescriptionSeparator = extractedPlaylist.titleDescriptionSeparator;
		        		playlist = builder
		        				.expand(fileList, titleList,
		        					descriptionList,	trackTypeList)
		        				.toPlaylist();
					}
            	}
            }
                        
            //If cancelled just return
            if (builder != null && builder.isCancelled()) {
            	// A cancel that arrives during expand() is detected here, after expand() returns.
            	setStatus(PlaylistStatus.CANCELLED_EXPANDING);
            	broadcastError(null, playlistId);
		      return;
            }
            
        	if (playlist == null) {
            	setStatus(PlaylistStatus.ERROR_EXPANDING);
            	broadcastError(null, playlistId);
	            return;
		    }
		    
            // The order is: status EXPANDED, then AudioService is notified, then currentPlaylist
            // is replaced and the broadcast is sent, then the optional save runs.
            setStatus(PlaylistStatus.EXPANDED);

            AudioService.onPlaylistExpanded(playlist);
        	
		    if (playlist != null) {
		    	//Broadcast PLAYLIST_EXPANDED with the ID of the expanded playlist
		        Intent result = new Intent();
			    result.setAction("com.nordatro.Audioplayer_1589251356_1a840d9579.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
			    result.addCategory(Intent.CATEGORY_DEFAULT);
			    
			    //Replace the current playlist with the expanded one
			    currentPlaylist = playlist;
			    
			    result.putExtra("com.nordatro.PlaylistManager.extra.PLAYLIST_ID", playlist.id);
			    broadcaster.sendBroadcast(result);
		    }

		    // The save moves the status on to SAVING and then to SAVED or ERROR_SAVING.
		    if (saveAfterExpanding) {
			    savePlaylist(playlist, filename);
		    }
		    
        } else if ("com.nordatro.Audioplayer_1589251356_1a840d9579.PlaylistManager.action.SAVE".equals(action)) {
        	// SAVE writes currentPlaylist as it is now; if none is set, savePlaylist reports
        	// ERROR_SAVING.
        	setStatus(PlaylistStatus.SAVING);
        	Playlist extractedPlaylist = currentPlaylist;
            String filename = intent.getStringExtra("com.nordatro.PlaylistManager.extra.FILENAME");
            savePlaylist(extractedPlaylist, filename);

        } else if ("com.nordatro.Audioplayer_1589251356_1a840d9579.PlaylistManager.action.CANCEL".equals(action)) {
        	//Cancel is already handled for all intents in onStartCommand()
        }
    }
	
    /**
     * Creates a fresh loader in the shared field, so that a cancel can reach it, and returns a
     * playlist only when the file loads and is young enough.
     */
    private Playlist loadPlaylist(String filename, long maxAge) {
		fileLoader = new Playlist.PlaylistLoader();
		Playlist playlist = null;
		
		if (fileLoader != null) {
    		//Load the playlist from file
			try {
				
				// The time is taken before loading, so the age is measured from the start of the
				// load.
				long now = System.currentTimeMillis();
				
				fileLoader.load(this, filename);
				
				//If cancelled just return
				if (fileLoader.isCancelled() || fileLoader.isFailed()) {
					//Cancelled or failed while loading
					if (fileLoader.isFailed()) {
						setStatus(PlaylistStatus.ERROR_LOADING);
					}
					// When the load is cancelled, no status is set here and the status stays
					// LOADING; onHandleIntent then sees isCancelled() and sets CANCELLED_LOADING.
					return playlist;
				}
				
				// Example: with maxAge 86,400,000 (one day) and a timestamp two days old, age is
				// 172,800,000, which exceeds maxAge, so the playlist is STALE; a timestamp in the
				// future gives a negative age and is stale too; a maxAge of 0 or less skips the
				// check.
				long age = now - fileLoader.timestamp;
				if (maxAge > 0 && (age < 0 || age > maxAge)) {
					//Stale
					setStatus(PlaylistStatus.STALE);
				} else {
					//Create a playlist from the loaded data
					playlist = fileLoader.createPlaylist(this);
					setStatus(PlaylistStatus.FRESH);
					AudioService.onPlaylistLoaded(playlist);
				}
			} catch (FileNotFoundException e) {
				// FileNotFoundException is a subclass of IOException, so it must be caught first
				// to get its own status.
				setStatus(PlaylistStatus.NOT_FOUND);
			} catch (IOException e) {
				e.printStackTrace();
				setStatus(PlaylistStatus.ERROR_LOADING);
			}
    	}    	
		
		return playlist;
	}
    
    /**
     * Rejects a missing playlist or filename with ERROR_SAVING; otherwise it wraps the playlist in
     * a new loader and writes it, broadcasting PLAYLIST_SAVED or ERROR.
     */
    private void savePlaylist(Playlist playlist, String filename) {
        if (playlist == null || filename == null || "".equals(filename)) {
			setStatus(PlaylistStatus.ERROR_SAVING);
			broadcastError(filename, null);
			return;
        }
        
		//Create a PlaylistLoader from the current playlist
		setStatus(PlaylistStatus.SAVING);
		// The loader replaces the shared field; because the status is SAVING, onDestroy leaves it
		// alone.
		fileLoader = new Playlist.PlaylistLoader(playlist);
		if (fileLoader == null) {
			return;
		}

		try {
			fileLoader.save(this, filename);
			setStatus(PlaylistStatus.SAVED);
			broadcastSaved(filename);
		} catch (IOException e) {
        	e.printStackTrace();
			setStatus(PlaylistStatus.ERROR_SAVING);
			broadcastError(filename, null);
		}
    }
    
    /**
     * Every status change goes through here, so the field and the stored preference stay equal.
     */
    private void setStatus(PlaylistStatus status) {
    	this.status = status;
		saveStatus("STATUS", status);
    }

    private void saveStatus(String key, PlaylistStatus value) {
		//Stash status in SharedPreferences
		SharedPreferences sp = getSharedPreferences("com.nordatro.Audioplayer_1589251356_1a840d9579.PlaylistManager", MODE_PRIVATE);
        if (sp != null) {
        	SharedPreferences.Editor preferencesEditor = sp.edit();
        	if (preferencesEditor != null) {
        		// commit() writes synchronously, so readStatus sees the new name as soon as
        		// setStatus returns.
        		preferencesEditor.putString(key, value.name());
        		preferencesEditor.commit();
        	}
        }
    }
    
    /**
     * Reads the (last) status of the PlaylistManager from the shared preferences.
     * @return The (last) status of the PlaylistManager, or PlaylistStatus.UNKNOWN if no status was saved
     */
	static PlaylistStatus readStatus(ContextWrapper context) {

		// Without a stored key, the result is UNKNOWN; a stored name that matches no
		// PlaylistStatus constant makes valueOf throw IllegalArgumentException.
		PlaylistStatus result = PlaylistStatus.UNKNOWN;

		String key = "STATUS";
		
		SharedPreferences sp = context.getSharedPreferences("com.nordatro.Audioplayer_1589251356_1a840d9579.PlaylistManager", MODE_PRIVATE);
        if (sp != null) {
        	if (sp.contains(key)) {
        		result = PlaylistStatus.valueOf(sp.getString(key, PlaylistStatus.UNKNOWN.name()));
        	}
        }
		
        return result;
	}
	
	//true if the playlist manager is currently expanding the current playlist
	static boolean isExpanding(ContextWrapper context) {
		// These helpers read the stored status rather than the instance field, so callers need no
		// reference to the running service.
		return readStatus(context) == PlaylistStatus.EXPANDING;
	}
	
	//true if the playlist manager is currently loading or expanding the current playlist
	static boolean isLoadingOrExpanding(ContextWrapper context) {
		PlaylistStatus status = readStatus(context);
		return status == PlaylistStatus.LOADING || status == PlaylistStatus.EXPANDING;
	}
	
	static boolean isSavingOrExpanding(ContextWrapper context) {
		PlaylistStatus status = readStatus(context);
		return status == PlaylistStatus.SAVING || status == PlaylistStatus.EXPANDING;
	}
	
    /**
     * Builds a LOAD intent aimed at this service, with a maximum age of 0, so that any saved file
     * is accepted however old.
     */
    static Intent createLoadIntent(Context context, String playlistFileName) {
    	Intent intent = new Intent(
    			"com.nordatro.Audioplayer_1589251356_1a840d9579.PlaylistManager.action.LOAD",
    			null, context, Audioplayer_1589251356_1a840d9579_PlaylistManager.class);
    	
    	intent.putExtra("com.nordatro.PlaylistManager.extra.FILENAME", playlistFileName); 
    	
    	//No maximum age
    	intent.putExtra("com.nordatro.PlaylistManager.extra.MAX_AGE_MILLISECS", 0L);
		
      return intent;
    	
	}
	
    /**
     * Reports a successful save, with the filename, to local receivers.
     */
    private void broadcastSaved(String filename) {
	    Intent result = new Intent();
	    result.setAction("com.nordatro.Audioplayer_1589251356_1a840d9579.PlaylistManager.broadcast.PLAYLIST_SAVED");
	    result.addCategory(Intent.CATEGORY_DEFAULT);
	    result.putExtra("com.nordatro.PlaylistManager.extra.FILENAME", filename);
	    broadcaster.sendBroadcast(result);
    }
    
    /**
     * STATUS comes from the current field, so each caller sets the status before calling; the
     * filename and playlist id are added only when they are not null.
     */
    private void broadcastError(String filename, String playlistId) {
	    Intent result = new Intent();
	    result.setAction("com.nordatro.Audioplayer_1589251356_1a840d9579.PlaylistManager.broadcast.ERROR");
	    result.addCategory(Intent.CATEGORY_DEFAULT);
	    result.putExtra("com.nordatro.PlaylistManager.extra.STATUS", status.name());
	    if (filename != null) {
		    result.putExtra("com.nordatro.PlaylistManager.extra.FILENAME", filename);
	    }
	    if (playlistId != null) {
		    result.putExtra("com.nordatro.PlaylistManager.extra.PLAYLIST_ID", playlistId);
	    }
	    broadcaster.sendBroadcast(result);
    }
    
    
}
