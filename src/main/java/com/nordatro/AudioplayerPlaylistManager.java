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

/**
 * Manager class which handles loading, expansion and saving of playlists.
 */
public class AudioplayerPlaylistManager extends IntentService {

	/**
	 * Preferences file holding only the last persisted status, so other components can read it via
	 * getStatus without binding to this service.
	 */
	private static final String PLAYLIST_MANAGER_PREFS = "com.nordatro.Audioplayer_1589253640_31012c023f.PlaylistManager";

	private static final String STATUS_KEY = "STATUS";

	/**
	 * One day in milliseconds (24 * 60 * 60 * 1000), used when a load intent carries no max-age
	 * extra.
	 */
	private static final long DEFAULT_MAX_AGE_MILSECS = 86400000L;

	private static final String ACTION_PREFIX = "com.nordatro.Audioplayer_1589253640_31012c023f.PlaylistManager.";

	public static final String ACTION_LOAD = ACTION_PREFIX + "action.LOAD";

	public static final String ACTION_EXPAND = ACTION_PREFIX + "action.EXPAND";

	public static final String ACTION_SAVE = ACTION_PREFIX + "action.SAVE";

	public static final String ACTION_CANCEL = ACTION_PREFIX + "action.CANCEL";

	public static final String EXTRA_FILENAME = "com.nordatro.PlaylistManager.extra.FILENAME";

	public static final String EXTRA_PLAYLIST_ID = "com.nordatro.PlaylistManager.extra.PLAYLIST_ID";

	public static final String EXTRA_MAX_AGE_MILLIS = "com.nordatro.PlaylistManager.extra.MAX_AGE_MILLISECS";

	public static final String EXTRA_FILES_RES_ID = "com.nordatro.PlaylistManager.extra.FILES_RES_ID";

	public static final String EXTRA_TITLES_RES_ID = "com.nordatro.PlaylistManager.extra.TITLES_RES_ID";

	public static final String EXTRA_DESCRIPTIONS_RES_ID = "com.nordatro.PlaylistManager.extra.DESCRIPTIONS_RES_ID";

	public static final String EXTRA_TRACK_TYPES_RES_ID = "com.nordatro.PlaylistManager.extra.TRACK_TYPES_RES_ID";

	public static final String EXTRA_STATUS = "com.nordatro.PlaylistManager.extra.STATUS";

	public static final String EXTRA_SAVE_AFTER_EXPANDING = "com.nordatro.PlaylistManager.extra.SAVE_AFTER_EXPANDING";

	private static final String BROADCAST_PREFIX = "com.nordatro.Audioplayer_1589253640_31012c023f.PlaylistManager.broadcast.";

	public static final String BROADCAST_PLAYLIST_LOADED = BROADCAST_PREFIX + "PLAYLIST_LOADED";

	public static final String BROADCAST_PLAYLIST_NOT_LOADED = BROADCAST_PREFIX + "PLAYLIST_NOT_LOADED";

	public static final String BROADCAST_PLAYLIST_EXPANDED = BROADCAST_PREFIX + "PLAYLIST_EXPANDED";

	public static final String BROADCAST_PLAYLIST_SAVED = BROADCAST_PREFIX + "PLAYLIST_SAVED";

	public static final String BROADCAST_ERROR = BROADCAST_PREFIX + "ERROR";

	/**
	 * Volatile because onStartCommand and onDestroy run on the main thread while onHandleIntent
	 * runs on the worker thread.
	 */
	private volatile Playlist.PlaylistLoader playlistLoader;

	private volatile Playlist.PlaylistExpander playlistExpander;

	/**
	 * Set on the main thread by a cancel intent; once true it stays true for this service
	 * instance, so later queued work is also treated as cancelled.
	 */
	private volatile boolean cancelled;

	private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;

	private LocalBroadcastManager broadcastManager;

	/**
	 * Static so the loaded playlist survives between intents and service instances; EXPAND and
	 * SAVE both read it.
	 */
	private static Playlist currentPlaylist;

	public AudioplayerPlaylistManager() {
		super("Audioplayer_1589253640_31012c023f_PlaylistManager");
	}

	static void setCurrentPlaylist(Playlist playlist) {
		currentPlaylist = playlist;
	}

	static Playlist getCurrentPlaylist() {
		return currentPlaylist;
	}

	@Override
	public void onCreate() {
		super.onCreate();

		broadcastManager = LocalBroadcastManager.getInstance(this);
	}

	@Override
	public void onDestroy() {
		// A save in progress is left to finish; only loads and saves started outside a SAVING
		// status are marked cancelled.
		if (status != PlaylistStatus.SAVING && playlistLoader != null && (playlistLoader.isLoading() || playlistLoader.isSaving())) {
			playlistLoader.state = Playlist.PlaylistLoader.PlaylistFileState.CANCELLED;
		}
		if (playlistExpander != null && (playlistExpander.isStarted() || playlistExpander.isExpanding())) {
			playlistExpander.cancel();
		}
		super.onDestroy();
	}

	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		// Cancel is handled here rather than in onHandleIntent because the worker thread is busy
		// with the current intent and would only see the cancel after it finishes.
		if (intent != null && ACTION_CANCEL.equals(intent.getAction())) {
			cancelled = true;

			// If currently loading, stop it.
			if (playlistLoader != null) {
				playlistLoader.state = Playlist.PlaylistLoader.PlaylistFileState.CANCELLED;
			}

			// If currently expanding, stop it.
			if (playlistExpander != null) {
				playlistExpander.cancel();
			}

			// Make sure this service dies.
			stopSelf();
		}

		// The cancel intent is still queued; onHandleIntent ignores it.
		return super.onStartCommand(intent, flags, startId);
	}

	@Override
	protected void onHandleIntent(Intent intent) {
		if (intent != null) {
			final String action = intent.getAction();
			if (ACTION_LOAD.equals(action)) {
				// Signal start of loading.
				setStatus(PlaylistStatus.LOADING);

				// Get the filename to be loaded.
				final String filename = intent.getStringExtra(EXTRA_FILENAME);

				// Get the maximum age (in milliseconds) of file to load
				final long maxAgeMillis = intent.getLongExtra(EXTRA_MAX_AGE_MILLIS, DEFAULT_MAX_AGE_MILSECS);

				Playlist playlist = null;

				// An empty or missing filename fails immediately with no loader created, so the
				// broadcast carries no filename extra when it was null.
				if (filename == null || "".equals(filename)) {
					// Signal error.
					setStatus(PlaylistStatus.ERROR_LOADING);

					// Broadcast error.
					broadcastError(filename, null);

				} else {
					// Load the playlist.
					playlist = loadPlaylist(filename, maxAgeMillis);

					// Cancellation is checked before the null result, so a cancelled load reports
					// CANCELLED_LOADING instead of a not-loaded broadcast.
					if (cancelled || (playlistLoader != null && playlistLoader.isCancelled())
							|| (playlistExpander != null && playlistExpander.isCancelled())) {
						// Signal cancel.
						setStatus(PlaylistStatus.CANCELLED_LOADING);

						// Broadcast error.
						broadcastError(filename, null);

					} else if (playlist == null) {
						// Send broadcast intent to signal non-load.
						final Intent notLoaded = new Intent();
						notLoaded.setAction(BROADCAST_PLAYLIST_NOT_LOADED);
						notLoaded.addCategory(Intent.CATEGORY_DEFAULT);
						// Status here is whatever loadPlaylist left, e.g. STALE, NOT_FOUND or
						// ERROR_LOADING, so receivers can tell why nothing loaded.
						notLoaded.putExtra(EXTRA_STATUS, status.name());
						notLoaded.putExtra(EXTRA_FILENAME, filename);
						broadcastManager.sendBroadcast(notLoaded);
					} else {
						// Loading succeeded.
						if (playlist != null) {
							// Send broadcast intent to signal load
							final Intent loaded = new Intent();
							loaded.setAction(BROADCAST_PLAYLIST_LOADED);
							loaded.addCategory(Intent.CATEGORY_DEFAULT);

							// Set before broadcasting so receivers that react by sending EXPAND or
							// SAVE see the new playlist.
							currentPlaylist = playlist;

							loaded.putExtra(EXTRA_FILENAME, filename);
							loaded.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
							broadcastManager.sendBroadcast(loaded);
						}

					}
				}
			} else if (ACTION_EXPAND.equals(action)) {
				// Signal start of expanding.
				setStatus(PlaylistStatus.EXPANDING);

				// Get the most recently loaded playlist.
				Playlist playlist = currentPlaylist;
				// EXPAND requires an earlier successful LOAD in this process, since the playlist
				// is only held in memory.
				if (playlist == null) {
					// Signal error.
					setStatus(PlaylistStatus.ERROR_EXPANDING);

					// Broadcast error.
					broadcastError(null, null);
					return;
				}
				String playlistId = playlist.id;

				// Get expansion parameters from intent.
				final int filesResId = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
				final int titlesResId = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
				final int descriptionsResId = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
				final int trackTypesResId = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);

				final String filename = intent.getStringExtra(EXTRA_FILENAME);
				// An empty filename disables saving; a null filename still passes through and
				// savePlaylist then reports ERROR_SAVING.
				final boolean saveAfterExpanding = ("".equals(filename))
						? false
						: intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false);

				Playlist expandedPlaylist = null;

				if (cancelled) {
					// Signal cancel.
					setStatus(PlaylistStatus.CANCELLED_EXPANDING);

					// Broadcast error.
					broadcastError(null, playlistId);
					return;

				} else {

					// The expander is only replaced here, so a cancel arriving before this point
					// reaches the previous expander, if any; the cancelled flag covers that case.
					Resources resources = getResources();
					if (resources != null) {
						// Expand playlist.
						playlistExpander = new Playlist.PlaylistExpander(playlist.id, playlist.name);
						if (playlistExpander != null) {

							// Get resources.
							String[] files = resources.getStringArray(filesResId);
							String[] titles = resources.getStringArray(titlesResId);
							String[] descriptions = resources.getStringArray(descriptionsResId);
							String[] trackTypes = resources.getStringArray(trackTypesResId);

							// Expand
							playlistExpander.description = playlist.description;
							playlistExpander.imageUrl = playlist.imageUrl;
							playlistExpander.author = playlist.author;
							playlistExpander.category = playlist.category;
							expandedPlaylist = playlistExpander.expand(files, titles, descriptions, trackTypes).toPlaylist();
						}
					}
				}

				// Checked before the result so a cancel during expansion reports
				// CANCELLED_EXPANDING even if expand returned a playlist.
				if (playlistExpander != null && playlistExpander.isCancelled()) {
					// Signal cancel;
					setStatus(PlaylistStatus.CANCELLED_EXPANDING);

					// Broadcast error.
					broadcastError(null, playlistId);

				} else if (expandedPlaylist != null) {
					// Signal expanded.
					setStatus(PlaylistStatus.EXPANDED);

					// Hand the expanded playlist to the audio service.
					AudioService.onPlaylistExpanded(expandedPlaylist);

					if (expandedPlaylist != null) {
						// Send broadcast intent to signal expansion done.
						final Intent expanded = new Intent();
						expanded.setAction(BROADCAST_PLAYLIST_EXPANDED);
						expanded.addCategory(Intent.CATEGORY_DEFAULT);

						currentPlaylist = expandedPlaylist;

						expanded.putExtra(EXTRA_PLAYLIST_ID, expandedPlaylist.id);
						broadcastManager.sendBroadcast(expanded);
					}

					// if saving is requested after expanding.
					if (saveAfterExpanding) {
						// Saving overwrites the EXPANDED status with SAVING and then SAVED or
						// ERROR_SAVING.
						savePlaylist(expandedPlaylist, filename);
					}
				} else {
					// Signal error
					setStatus(PlaylistStatus.ERROR_EXPANDING);

					// Broadcast error.
					broadcastError(null, playlistId);
				}
			} else if (ACTION_SAVE.equals(action)) {
				setStatus(PlaylistStatus.SAVING);

				// Saves whatever was last loaded or expanded; a null playlist ends in
				// ERROR_SAVING.
				final Playlist playlist = currentPlaylist;
				final String filename = intent.getStringExtra(EXTRA_FILENAME);

				savePlaylist(playlist, filename);
			} else if (ACTION_CANCEL.equals(action)) {
				// Cancel is handled in onStartCommand.
			}
		}
	}

	/**
	 * Attempts to load the playlist identified by the specified file name and
	 * of age no more than the specified number of milliseconds.
	 * 
	 * @param filename
	 *            The file name of the playlist to be loaded.
	 * @param maxAgeMillis
	 *            The maximum age (in milliseconds) of file to load
	 * @return The loaded playlist, or null if it was not loaded.
	 */
	private Playlist loadPlaylist(String filename, long maxAgeMillis) {
		Playlist playlist = null;

		playlistLoader = new Playlist.PlaylistLoader();
		if (playlistLoader != null) {
			try {
				// Time is taken before loading so the age check is not inflated by slow loads.
				final long dateNow = System.currentTimeMillis();

				// Attempt load the playlist and check if
				// it was not cancelled mid-load.
				playlistLoader.load(this, filename);
				if (playlistLoader.isCancelled() || playlistLoader.isFailed()) {
					// Cancelled, which the caller reports, or failed.
					if (playlistLoader.isFailed()) {
						setStatus(PlaylistStatus.ERROR_LOADING);
					}
				} else {
					// Get actual age of file in milliseconds.
					long actualAgeMillis = dateNow - playlistLoader.timestamp;
					// A max age of 0 or less disables the check; a negative age means a
					// modification time in the future and counts as stale. E.g. with the default
					// 86400000, a file modified 90000000 ms ago is STALE.
					if (maxAgeMillis > 0 && (actualAgeMillis < 0 || actualAgeMillis > maxAgeMillis)) {
						// Signal stale file detected.
						setStatus(PlaylistStatus.STALE);
					} else {
						// Parse the loaded file.
						playlist = playlistLoader.createPlaylist(this);

						// Signal file is fresh.
						setStatus(PlaylistStatus.FRESH);

						// Hand the loaded playlist to the audio service.
						AudioService.onPlaylistLoaded(playlist);
					}
				}
			} catch (FileNotFoundException fnfe) {
				// Must stay before the IOException catch, since FileNotFoundException is a
				// subclass and would otherwise be reported as ERROR_LOADING.
				setStatus(PlaylistStatus.NOT_FOUND);
			} catch (IOException ioe) {
				ioe.printStackTrace();
				setStatus(PlaylistStatus.ERROR_LOADING);
			}
		}

		return playlist;
	}

	/**
	 * Saves the specified playlist with the specified filename.
	 * 
	 * @param playlist
	 *            The playlist to save.
	 * @param filename
	 *            The name of the file to save.
	 */
	private void savePlaylist(Playlist playlist, String filename) {
		if (playlist != null && filename != null && !"".equals(filename)) {
			// Signal start of saving.
			setStatus(PlaylistStatus.SAVING);

			// Replacing the loader means a later cancel targets this save; onDestroy skips it
			// while status is SAVING.
			playlistLoader = new Playlist.PlaylistLoader(playlist);

			if (playlistLoader == null) {
				return;
			}
			try {
				// Attempt to save the playlist.
				playlistLoader.save(this, filename);

				// Signal saving of playlist.
				setStatus(PlaylistStatus.SAVED);

				// Broadcast that playlist was saved.
				broadcastPlaylistSaved(filename);

				// Returning here skips the shared error path below, which covers both invalid
				// arguments and IO failure.
				return;

			} catch (IOException ioe) {
				ioe.printStackTrace();
			}
		}

		// Signal error
		setStatus(PlaylistStatus.ERROR_SAVING);

		// Broadcast error.
		broadcastError(filename, null);

	}

	/**
	 * Sets the current overall status of the playlist manager.
	 * 
	 * @param status
	 *            The current overall status of the playlist manager.
	 */
	private void setStatus(PlaylistStatus status) {
		// Kept in memory for broadcasts and persisted so static queries from other contexts see
		// the same value.
		this.status = status;

		// Persist the status.
		persistStatus(STATUS_KEY, status);
	}

	/**
	 * Stores the specified key and playlist status in the playlist manager
	 * preferences file.
	 * 
	 * @param key
	 *            The key to identify the shared preference.
	 * @param status
	 *            The playlist status to store.
	 */
	private void persistStatus(String key, PlaylistStatus status) {
		final SharedPreferences prefs = getSharedPreferences(PLAYLIST_MANAGER_PREFS, MODE_PRIVATE);
		if (prefs != null) {
			final SharedPreferences.Editor prefsEditor = prefs.edit();
			if (prefsEditor != null) {
				prefsEditor.putString(key, status.name());
				// commit writes synchronously, so a reader on another thread sees the status as
				// soon as this returns.
				prefsEditor.commit();
			}
		}
	}

	/**
	 * Gets the latest status for the playlist manager.
	 * 
	 * @param contextWrapper
	 *            The context wrapper currently attached.
	 * @return The latest playlist manager status.
	 */
	static PlaylistStatus getStatus(ContextWrapper contextWrapper) {
		PlaylistStatus status = PlaylistStatus.UNKNOWN;

		final SharedPreferences prefs = contextWrapper.getSharedPreferences(PLAYLIST_MANAGER_PREFS, MODE_PRIVATE);
		if (prefs != null && prefs.contains(STATUS_KEY)) {
			// valueOf throws IllegalArgumentException if the stored name is not a current
			// PlaylistStatus constant.
			status = PlaylistStatus.valueOf(prefs.getString(STATUS_KEY, PlaylistStatus.UNKNOWN.name()));
		}

		return status;
	}

	/**
	 * Queries whether the playlist manager is expanding a playlist.
	 * 
	 * @param contextWrapper
	 *            The context wrapper currently attached.
	 * @return boolean True if playlist manager is expanding a playlist
	 */
	static boolean isExpanding(ContextWrapper contextWrapper) {
		final PlaylistStatus status = getStatus(contextWrapper);
		return (status == PlaylistStatus.EXPANDING);
	}

	/**
	 * Queries whether the playlist manager is loading or expanding a playlist.
	 * 
	 * @param contextWrapper
	 *            The context wrapper currently attached.
	 * @return boolean True if playlist manager is loading or expanding a
	 *         playlist.
	 */
	static boolean isLoadingOrExpanding(ContextWrapper contextWrapper) {
		final PlaylistStatus status = getStatus(contextWrapper);
		return (status == PlaylistStatus.LOADING || status == PlaylistStatus.EXPANDING);
	}

	/**
	 * Queries whether the playlist manager is saving or expanding a playlist.
	 * 
	 * @param contextWrapper
	 *            The context wrapper currently attached.
	 * @return boolean True if playlist manager is saving or expanding a
	 *         playlist.
	 */
	static boolean isSavingOrExpanding(ContextWrapper contextWrapper) {
		final PlaylistStatus status = getStatus(contextWrapper);
		return (status == PlaylistStatus.SAVING || status == PlaylistStatus.EXPANDING);
	}

	/**
	 * Creates an intent which loads the specified playlist file regardless of
	 * its age.
	 * 
	 * @param activity
	 *            The invoking context.
	 * @param filename
	 *            The name of the playlist file to load.
	 * @return The intent.
	 */
	static Intent createLoadIntent(Context activity, String filename) {
		final Intent intent = new Intent(AudioplayerPlaylistManager.ACTION_LOAD, null, activity, AudioplayerPlaylistManager.class);

		// Set filename of playlist to load and request zero max age:
		intent.putExtra(AudioplayerPlaylistManager.EXTRA_FILENAME, filename);
		// Zero disables the age check in loadPlaylist, so the file loads however old it is.
		intent.putExtra(AudioplayerPlaylistManager.EXTRA_MAX_AGE_MILLIS, 0L);

		return intent;
	}

	/**
	 * Broadcasts the saved playlist.
	 * 
	 * @param filename
	 *            The file where the playlist was saved.
	 */
	private void broadcastPlaylistSaved(String filename) {
		final Intent saved = new Intent();
		saved.setAction(BROADCAST_PLAYLIST_SAVED);
		saved.addCategory(Intent.CATEGORY_DEFAULT);
		saved.putExtra(EXTRA_FILENAME, filename);
		broadcastManager.sendBroadcast(saved);
	}

	/**
	 * Broadcasts the specified error.
	 * 
	 * @param filename
	 *            The name of the file being loaded.
	 * @param playlistId
	 *            The ID of the playlist that was being expanded.
	 */
	private void broadcastError(String filename, String playlistId) {
		final Intent error = new Intent();
		error.setAction(BROADCAST_ERROR);
		error.addCategory(Intent.CATEGORY_DEFAULT);
		// Carries the status set just before the call, which distinguishes error from
		// cancellation.
		error.putExtra(EXTRA_STATUS, status.name());
		if (filename != null) {
			error.putExtra(EXTRA_FILENAME, filename);
		}
		if (playlistId != null) {
			error.putExtra(EXTRA_PLAYLIST_ID, playlistId);
		}
		broadcastManager.sendBroadcast(error);
	}

	public static String getActionPrefix() {
		return ACTION_PREFIX;
	}
}
