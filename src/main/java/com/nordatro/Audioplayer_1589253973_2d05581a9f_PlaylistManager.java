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
 * IntentService that loads, expands and saves playlists one intent at a time on a worker thread.
 * Each outcome is reported as a local broadcast, and the last status is persisted so other
 * components can read it with getStatus.
 */
public class Audioplayer_1589253973_2d05581a9f_PlaylistManager
        extends IntentService {

    // Actions:
    private static final String ACTION_CANCEL =
            "com.nordatro.Audioplayer_1589253973_2d05581a9f.PlaylistManager.action.CANCEL";
    private static final String ACTION_LOAD =
            "com.nordatro.Audioplayer_1589253973_2d05581a9f.PlaylistManager.action.LOAD";
    private static final String ACTION_EXPAND =
            "com.nordatro.Audioplayer_1589253973_2d05581a9f.PlaylistManager.action.EXPAND";
    private static final String ACTION_SAVE =
            "com.nordatro.Audioplayer_1589253973_2d05581a9f.PlaylistManager.action.SAVE";

    // Extras:
    private static final String EXTRA_FILENAME =
            "com.nordatro.PlaylistManager.extra.FILENAME";
    private static final String EXTRA_STATUS =
            "com.nordatro.PlaylistManager.extra.STATUS";
    private static final String EXTRA_PLAYLIST_ID =
            "com.nordatro.PlaylistManager.extra.PLAYLIST_ID";
    private static final String EXTRA_FILES_RES_ID =
            "com.nordatro.PlaylistManager.extra.FILES_RES_ID";
    private static final String EXTRA_TITLES_RES_ID =
            "com.nordatro.PlaylistManager.extra.TITLES_RES_ID";
    private static final String EXTRA_DESCRIPTIONS_RES_ID =
            "com.nordatro.PlaylistManager.extra.DESCRIPTIONS_RES_ID";
    private static final String EXTRA_TRACK_TYPES_RES_ID =
            "com.nordatro.PlaylistManager.extra.TRACK_TYPES_RES_ID";
    private static final String EXTRA_MAX_AGE_MILLISECS =
            "com.nordatro.PlaylistManager.extra.MAX_AGE_MILLISECS";
    private static final String EXTRA_SAVE_AFTER_EXPANDING =
            "com.nordatro.PlaylistManager.extra.SAVE_AFTER_EXPANDING";

    // Broadcasts:
    private static final String BROADCAST_PLAYLIST_NOT_LOADED =
            "com.nordatro.Audioplayer_1589253973_2d05581a9f.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED";
    private static final String BROADCAST_PLAYLIST_LOADED =
            "com.nordatro.Audioplayer_1589253973_2d05581a9f.PlaylistManager.broadcast.PLAYLIST_LOADED";
    private static final String BROADCAST_PLAYLIST_EXPANDED =
            "com.nordatro.Audioplayer_1589253973_2d05581a9f.PlaylistManager.broadcast.PLAYLIST_EXPANDED";
    private static final String BROADCAST_PLAYLIST_SAVED =
            "com.nordatro.Audioplayer_1589253973_2d05581a9f.PlaylistManager.broadcast.PLAYLIST_SAVED";
    private static final String BROADCAST_ERROR =
            "com.nordatro.Audioplayer_1589253973_2d05581a9f.PlaylistManager.broadcast.ERROR";

    // Other:
    private static final String PREF_FILE = "com.nordatro.Audioplayer_1589253973_2d05581a9f.PlaylistManager";
    private static final String PREF_KEY_STATUS = "STATUS";
    /**
     * One day, used only when a load intent carries no max-age extra.
     */
    private static final long DEFAULT_PLAYLIST_MANAGER_MAX_AGE_MILLISECS = 86400000l; // 0 or less = never expired

    static void setCurrentPlaylist(Playlist playlist) {
        Audioplayer_1589253973_2d05581a9f_PlaylistManager.currentPlaylist = playlist;
    }
    static Playlist getCurrentPlaylist() {
        return Audioplayer_1589253973_2d05581a9f_PlaylistManager.currentPlaylist;
    }
    /**
     * Shared with other components through the static accessors. Both success paths assign it
     * before sending their broadcast, so receivers can read the new playlist.
     */
    private static Playlist currentPlaylist = null;

    // Current task status
    private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;

    private volatile Playlist.PlaylistLoader loadTask;
    private volatile Playlist.PlaylistExpander expandTask;
    private volatile boolean cancelled;

    private LocalBroadcastManager broadcastManager;

    public Audioplayer_1589253973_2d05581a9f_PlaylistManager() {
        super(Audioplayer_1589253973_2d05581a9f_PlaylistManager.class.getSimpleName());
    }

    @Override
    public void onCreate() {
        super.onCreate();

        broadcastManager = LocalBroadcastManager.getInstance(this);
    }

    @Override
    public void onDestroy() {
        // While saving, loadTask holds the saver built in savePlaylist, so it is left alone and
        // the save is allowed to finish.
        if (status != PlaylistStatus.SAVING) {
            if (loadTask != null && (loadTask.isLoading() || loadTask.isSaving())) {
                loadTask.state = Playlist.PlaylistLoader.PlaylistFileState.CANCELLED;
            }
        }
        if (expandTask != null && (expandTask.isStarted() || expandTask.isExpanding())) {
            expandTask.cancel();
        }

        super.onDestroy();
    }

    @Override
    public int onStartCommand(final Intent intent, int flags, int startId) {
        // Runs on the main thread, so a cancel takes effect at once instead of waiting in the
        // queue behind the intent being handled.
        if (intent != null && ACTION_CANCEL.equals(intent.getAction())) {
            cancelled = true;
            if (loadTask != null) {
                loadTask.state = Playlist.PlaylistLoader.PlaylistFileState.CANCELLED;
            }
            if (expandTask != null) {
                expandTask.cancel();
            }
            stopSelf();
        }

        // The cancel intent still goes to the queue; onHandleIntent ignores it when it comes up.
        return super.onStartCommand(intent, flags, startId);
    }

    @Override
    protected void onHandleIntent(final Intent intent) {
        if (intent != null) {
            final String action = intent.getAction();
            if (ACTION_LOAD.equals(action)) {
                setStatus(PlaylistStatus.LOADING);
                final String filename = intent.getStringExtra(EXTRA_FILENAME);
                // A missing extra falls back to one day, while createLoadIntent always passes 0,
                // which means never expired.
                final long maxAgeMilliSecs = intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS, DEFAULT_PLAYLIST_MANAGER_MAX_AGE_MILLISECS);
                if (filename == null || "".equals(filename)) {
                    setStatus(PlaylistStatus.ERROR_LOADING);
                    sendErrorBroadcast(filename, null);
                } else {
                    Playlist playlistLoaded = loadPlaylist(filename, maxAgeMilliSecs);
                    // Checked after loading returns, so a cancel that arrived during the load wins
                    // over any result.
                    if (cancelled ||
                        (loadTask != null && loadTask.isCancelled()) ||
                        (expandTask != null && expandTask.isCancelled())) {
                        setStatus(PlaylistStatus.CANCELLED_LOADING);
                        sendErrorBroadcast(filename, null);
                    } else {
                        // Null here means the status was set inside loadPlaylist to STALE,
                        // NOT_FOUND or ERROR_LOADING, and receivers get that reason in
                        // EXTRA_STATUS.
                        if (playlistLoaded == null) {
                            Intent broadcastIntent = new Intent();
                            broadcastIntent.setAction(BROADCAST_PLAYLIST_NOT_LOADED);
                            broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
                            broadcastIntent.putExtra(EXTRA_STATUS, status.name());
                            broadcastIntent.putExtra(EXTRA_FILENAME, filename);
                            broadcastManager.sendBroadcast(broadcastIntent);
                        } else {
                            if (playlistLoaded != null) {
                                // Inform receivers once the playlist is loaded.
                                Intent broadcastIntent = new Intent();
                                broadcastIntent.setAction(BROADCAST_PLAYLIST_LOADED);
                                broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
                                // Save a local reference as for example the AudioService will need it.
                                Audioplayer_1589253973_2d05581a9f_PlaylistManager.currentPlaylist = playlistLoaded;
                                broadcastIntent.putExtra(EXTRA_FILENAME, filename);
                                broadcastIntent.putExtra(EXTRA_PLAYLIST_ID, playlistLoaded.id);
                                broadcastManager.sendBroadcast(broadcastIntent);
                            }
                        }
                    }
                }
            } else if (ACTION_EXPAND.equals(action)) {
                setStatus(PlaylistStatus.EXPANDING);
                // Expanding always works on the current playlist, so a load must have succeeded
                // first.
                Playlist playlistParent = Audioplayer_1589253973_2d05581a9f_PlaylistManager.currentPlaylist;
                if (playlistParent == null) {
                    setStatus(PlaylistStatus.ERROR_EXPANDING);
                    sendErrorBroadcast(null, null);
                } else {
                    String playlistParentId = playlistParent.id;
                    String[] expandedTrackFiles;
                    String[] expandedTrackTitles;
                    String[] expandedTrackDescriptions;
                    String[] expandedTrackTypes;
                    // Each resource id defaults to 0 when missing, so all four extras must be
                    // supplied for getStringArray to find an array.
                    final int filesResId = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
                    final int titlesResId = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
                    final int descriptionsResId = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
                    final int trackTypesResId = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);
                    final String filename = intent.getStringExtra(EXTRA_FILENAME);
                    // An empty filename turns saving off. A null filename with the flag set still
                    // reaches savePlaylist, which reports ERROR_SAVING.
                    final boolean save = !"".equals(filename) &&
                            intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false);
                    Playlist playlistExpanded = null;
                    if (cancelled) {
                        setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                        sendErrorBroadcast(null, playlistParent.id);
                        return;
                    } else if (playlistParent != null) {
                        Resources res = getResources();
                        if (res != null) {
                            this.expandTask = new Playlist.PlaylistExpander(playlistParent.id, playlistParent.name);
                            if (this.expandTask != null) {
                                expandedTrackFiles = res.getStringArray(filesResId);
                                expandedTrackTitles = res.getStringArray(titlesResId);
                                expandedTrackDescriptions = res.getStringArray(descriptionsResId);
                                expandedTrackTypes = res.getStringArray(trackTypesResId);
                                Playlist.PlaylistExpander expander = this.expandTask;
                                expander.description = playlistParent.description;
                                expander.imageUrl = playlistParent.imageUrl;
                                expander.author = playlistParent.author;
                                expander.category = playlistParent.category;
                                playlistExpanded = expander.expand(expandedTrackFiles, expandedTrackTitles, expandedTrackDescriptions, expandedTrackTypes).toPlaylist();
                            }
                        }
                    }
                    // A cancel that arrived during the build is reported as a cancel even if a
                    // playlist was built.
                    if (this.expandTask != null && this.expandTask.isCancelled()) {
                        setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                        sendErrorBroadcast(null, playlistParentId);
                    } else {
                        if (playlistExpanded == null) {
                            setStatus(PlaylistStatus.ERROR_EXPANDING);
                            sendErrorBroadcast(null, playlistParentId);
                        } else {
                            setStatus(PlaylistStatus.EXPANDED);
                            // The service is told about the expanded playlist before
                            // currentPlaylist is replaced by it.
                            AudioService.onPlaylistExpanded(playlistExpanded);
                            if (playlistExpanded != null) {
                                // Inform receivers once the playlist is expanded.
                                Intent broadcastIntent = new Intent();
                                broadcastIntent.setAction(BROADCAST_PLAYLIST_EXPANDED);
                                broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
                                // See ACTION_LOAD
                                Audioplayer_1589253973_2d05581a9f_PlaylistManager.currentPlaylist = playlistExpanded;
                                broadcastIntent.putExtra(EXTRA_PLAYLIST_ID, playlistExpanded.id);
                                broadcastManager.sendBroadcast(broadcastIntent);
                            }
                            // Saving runs after the expanded broadcast, so receivers see EXPANDED
                            // before SAVING and SAVED.
                            if (save) {
                                savePlaylist(playlistExpanded, filename);
                            }
                        }
                    }
                }
            } else if (ACTION_SAVE.equals(action)) {
                setStatus(PlaylistStatus.SAVING);
                final String filename = intent.getStringExtra(EXTRA_FILENAME);
                // Only the current playlist can be saved.
                savePlaylist(Audioplayer_1589253973_2d05581a9f_PlaylistManager.currentPlaylist, filename);
            } else if (ACTION_CANCEL.equals(action)) {
                // Ignore.
            }
        }
    }

    /**
     * Loads a {@link Playlist} from a local file.
     *
     * @param filename The local filename.
     * @param maxAgeMilliSecs The number of milliseconds that a cached version of
     *                        the {@link Playlist} will be considered fresh. If older,
     *                        the status is set to {@link PlaylistStatus#STALE}.
     *                        Zero or less means it never expires.
     * @return The freshly available {@link Playlist} or null if no fresh {@link Playlist}
     *         could be found. In case of null, the status field holds the reason.
     */
    private Playlist loadPlaylist(final String filename, final long maxAgeMilliSecs) {
        loadTask = new Playlist.PlaylistLoader();
        if (loadTask != null) {
            try {
                Playlist playlist = null;
                long currentTimeMilliSecs = System.currentTimeMillis();
                loadTask.load(this, filename);
                if (loadTask.isCancelled() || loadTask.isFailed()) {
                    if (loadTask.isFailed()) {
                        setStatus(PlaylistStatus.ERROR_LOADING);
                    }
                    return null;
                } else {
                    // A negative age means the saved time lies in the future. It is treated as
                    // stale, like an age above the limit. For example, with a limit of 86400000
                    // and a file saved 90000000 ms ago, the status becomes STALE and null is
                    // returned.
                    long ageMilliSecs = currentTimeMilliSecs - loadTask.timestamp;
                    // When the limit is 0 or less, any age is accepted.
                    if (maxAgeMilliSecs > 0 && (ageMilliSecs < 0 || ageMilliSecs > maxAgeMilliSecs)) {
                        setStatus(PlaylistStatus.STALE);
                    } else {
                        playlist = loadTask.createPlaylist(this);
                        setStatus(PlaylistStatus.FRESH);
                        AudioService.onPlaylistLoaded(playlist);
                    }
                    // Null in the stale case, so the caller falls into its not-loaded branch.
                    return playlist;
                }
            } catch (FileNotFoundException e) {
                setStatus(PlaylistStatus.NOT_FOUND);
            } catch (IOException e) {
                e.printStackTrace();
                setStatus(PlaylistStatus.ERROR_LOADING);
            }
        }
        return null;
    }

    /**
     * Saves a {@link Playlist} to a local file.
     *
     * @param playlist The {@link Playlist} to save.
     * @param filename The filename to store the {@link Playlist} in.
     */
    private void savePlaylist(final Playlist playlist, final String filename) {
        if (playlist == null ||
                filename == null || "".equals(filename)) {
            setStatus(PlaylistStatus.ERROR_SAVING);
            sendErrorBroadcast(filename, null);
        } else {
            setStatus(PlaylistStatus.SAVING);
            // Reuses the loadTask field, which is why onDestroy skips cancelling it while the
            // status is SAVING.
            loadTask = new Playlist.PlaylistLoader(playlist);
            if (loadTask == null) {
                return;
            } else {
                try {
                    loadTask.save(this, filename);
                    setStatus(PlaylistStatus.SAVED);
                    sendSavedBroadcast(filename);
                } catch (IOException e) {
                    e.printStackTrace();
                    setStatus(PlaylistStatus.ERROR_SAVING);
                    sendErrorBroadcast(filename, null);
                }
            }
        }
    }

    /**
     * Sets a new value to the status field and stores it.
     *
     * @param newStatus The new status.
     */
    private void setStatus(final PlaylistStatus newStatus) {
        // Set before any error broadcast, because sendErrorBroadcast reports the current field
        // value.
        status = newStatus;

        saveStatus(PREF_KEY_STATUS, newStatus);
    }

    /**
     * Saves a status.
     * @param key The status key to store the status value.
     * @param status The PlaylistStatus to save.
     */
    private void saveStatus(final String key, final PlaylistStatus status) {
        SharedPreferences prefs = getSharedPreferences(PREF_FILE, Context.MODE_PRIVATE);
        if (prefs != null) {
            SharedPreferences.Editor editor = prefs.edit();
            if (editor != null) {
                editor.putString(key, status.name());
                // commit writes synchronously, so a getStatus call made right after this sees the
                // new value.
                editor.commit();
            }
        }
    }

    /**
     * Gets the last status.
     * @param contextWrapper The ContextWrapper to read the stored status with.
     * @return The last status.
     */
    static PlaylistStatus getStatus(ContextWrapper contextWrapper) {
        PlaylistStatus status = PlaylistStatus.UNKNOWN;
        SharedPreferences sharedPrefs = contextWrapper.getSharedPreferences(PREF_FILE, Context.MODE_PRIVATE);
        if (sharedPrefs != null && sharedPrefs.contains(PREF_KEY_STATUS)) {
            // The stored string must be a PlaylistStatus name; valueOf throws
            // IllegalArgumentException for anything else.
            status = PlaylistStatus.valueOf(sharedPrefs.getString(PREF_KEY_STATUS, PlaylistStatus.UNKNOWN.name()));
        }
        return status;
    }

    /**
     * Returns true is the last status is {@link PlaylistStatus#EXPANDING}.
     * @param contextWrapper The ContextWrapper to read the stored status with.
     * @return true is the last status is {@link PlaylistStatus#EXPANDING} or false otherwise.
     */
    static boolean isExpanding(ContextWrapper contextWrapper) {
        return getStatus(contextWrapper) == PlaylistStatus.EXPANDING;
    }

    /**
     * Returns true is the last status is {@link PlaylistStatus#LOADING} or
     * {@link PlaylistStatus#EXPANDING}.
     * @param contextWrapper The ContextWrapper to read the stored status with.
     * @return true is the last status is {@link PlaylistStatus#LOADING} or
     *         {@link PlaylistStatus#EXPANDING} or false otherwise.
     */
    static boolean isLoadingOrExpanding(ContextWrapper contextWrapper) {
        PlaylistStatus status = getStatus(contextWrapper);
        return status == PlaylistStatus.LOADING || status == PlaylistStatus.EXPANDING;
    }

    /**
     * Returns true is the last status is {@link PlaylistStatus#SAVING} or
     * {@link PlaylistStatus#EXPANDING}.
     * @param contextWrapper The ContextWrapper to read the stored status with.
     * @return true when the last status is saving or expanding or false otherwise.
     */
    static boolean isSavingOrExpanding(ContextWrapper contextWrapper) {
        PlaylistStatus status = getStatus(contextWrapper);
        return status == PlaylistStatus.SAVING || status == PlaylistStatus.EXPANDING;
    }

    /**
     * Creates the Intent that starts this IntentService to load a playlist.
     * @param context The context to use.
     * @param filename The playlist filename.
     * @return The created Intent.
     */
    static Intent createLoadIntent(final Context context, final String filename) {
        final Intent intent = new Intent(ACTION_LOAD, null, context, Audioplayer_1589253973_2d05581a9f_PlaylistManager.class);
        intent.putExtra(EXTRA_FILENAME, filename);
        // A maximum age of 0 means the stored playlist never expires.
        intent.putExtra(EXTRA_MAX_AGE_MILLISECS, 0l);
        return intent;
    }

    /**
     * Notifies the broadcast receiver that the playlist has successfully
     * been saved for later reuse.
     *
     * @param filename The filename of the playlist.
     */
    private void sendSavedBroadcast(final String filename) {
        Intent broadcastIntent = new Intent();
        broadcastIntent.setAction(BROADCAST_PLAYLIST_SAVED);
        broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
        broadcastIntent.putExtra(EXTRA_FILENAME, filename);
        broadcastManager.sendBroadcast(broadcastIntent);
    }

    /**
     * Notifies the broadcast receiver that an error occurred
     * while loading, expanding or saving the playlist.
     *
     * @param filename The filename of the playlist, or null.
     * @param playlistId The id of the playlist, or null.
     */
    private void sendErrorBroadcast(final String filename, final String playlistId) {
        Intent broadcastIntent = new Intent();
        broadcastIntent.setAction(BROADCAST_ERROR);
        broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
        // Carries whichever status was set last, for example CANCELLED_LOADING or ERROR_SAVING.
        broadcastIntent.putExtra(EXTRA_STATUS, status.name());
        if (filename != null) {
            broadcastIntent.putExtra(EXTRA_FILENAME, filename);
        }
        if (playlistId != null) {
            broadcastIntent.putExtra(EXTRA_PLAYLIST_ID, playlistId);
        }
        broadcastManager.sendBroadcast(broadcastIntent);
    }

    /**
     * Common prefix of this class's action and broadcast strings, so receivers can match on it.
     */
    public static String getActionPrefix() {
        return "com.nordatro.Audioplayer_1589253973_2d05581a9f.PlaylistManager.";
    }
}
