/*
 * Tests the playlist manager services: saving, loading with age limits, expanding from resource
 * arrays, cancelling, and the status they persist, for AudioplayerPlaylistManager and three
 * variant classes with their own action prefixes. Each request is an intent started on the
 * application and handled by AppHost.runStartedServices, after which the test reads the newest
 * broadcast that AppHost.listen captured and the status the manager's static query returns. The
 * current playlist lives statically in the manager and in AudioService, so both are cleared before
 * each test, and a fresh broadcast list is registered. Tests set a current playlist before saving
 * or expanding, since those act on it.
 */
package com.nordatro;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.os.Looper;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.util.ReflectionHelpers;

import java.io.File;
import java.io.FileOutputStream;
import java.util.ArrayList;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class PlaylistManagerTest {

    /**
     * Extra keys are this string plus a name, e.g. com.nordatro.PlaylistManager.extra.FILENAME;
     * the same keys serve every variant class, while action names take each class's own prefix.
     */
    private static final String EXTRA = "com.nordatro.PlaylistManager.extra.";
    private static final String PREFIX = AudioplayerPlaylistManager.getActionPrefix();

    private final Application app = RuntimeEnvironment.getApplication();
    private final AppHost host = new AppHost();
    private List<Intent> broadcasts;

    @Before
    public void reset() {
        AudioplayerPlaylistManager.setCurrentPlaylist(null);
        AudioService.onPlaylistLoaded(null);
        // Registered anew before each test; lastBroadcast reads the newest entry, so assertions
        // concern the outcome of the latest request.
        broadcasts = AppHost.listen(PREFIX + "broadcast.PLAYLIST_LOADED", PREFIX + "broadcast.PLAYLIST_NOT_LOADED",
                PREFIX + "broadcast.PLAYLIST_EXPANDED", PREFIX + "broadcast.PLAYLIST_SAVED", PREFIX + "broadcast.ERROR");
    }

    /**
     * Each of the twelve string attributes holds its own name, so a value moved into the wrong
     * field after a save and load shows in the reflective comparison.
     */
    private static Playlist playlistWithAttributes() {
        Playlist playlist = new Playlist("mix-1", "Mix");
        playlist.description = "description";
        playlist.imageUrl = "imageUrl";
        playlist.author = "author";
        playlist.category = "category";
        playlist.urlPrefix = "urlPrefix";
        playlist.audioFileExtension = "audioFileExtension";
        playlist.movieUrlPrefix = "movieUrlPrefix";
        playlist.movieFileExtension = "movieFileExtension";
        playlist.folder = "folder";
        playlist.typeDescription = "typeDescription";
        playlist.defaultUrl = "defaultUrl";
        playlist.titleDescriptionSeparator = "titleDescriptionSeparator";
        return playlist;
    }

    /**
     * Builds an EXPAND request for any manager class given its action prefix; the four resource
     * ids name parallel arrays of files, titles, descriptions and track types, and the tests
     * expect a file to be written only when save is true.
     */
    private Intent expandIntent(String prefix, Class<? extends Service> manager, String filename, boolean save) {
        return new Intent(prefix + "action.EXPAND", null, app, manager)
                .putExtra(EXTRA + "FILES_RES_ID", R.array.playlist_files)
                .putExtra(EXTRA + "TITLES_RES_ID", R.array.playlist_titles)
                .putExtra(EXTRA + "DESCRIPTIONS_RES_ID", R.array.playlist_descriptions)
                .putExtra(EXTRA + "TRACK_TYPES_RES_ID", R.array.playlist_track_types)
                .putExtra(EXTRA + "FILENAME", filename)
                .putExtra(EXTRA + "SAVE_AFTER_EXPANDING", save);
    }

    private void run(Intent intent) throws Exception {
        // Robolectric records a started service without running it, so the intent is handled only
        // by the call that follows.
        app.startService(intent);
        host.runStartedServices();
    }

    private Intent lastBroadcast() {
        // With nothing broadcast, get(-1) throws and the test fails there.
        return broadcasts.get(broadcasts.size() - 1);
    }

    private void writeFile(String filename, String content) throws Exception {
        // Writes into the app's private files directory, the same place getFileStreamPath and the
        // load intents look.
        try (FileOutputStream out = app.openFileOutput(filename, Context.MODE_PRIVATE)) {
            out.write(content.getBytes("UTF-8"));
        }
    }

    /**
     * The expected values come from the shipped R.array.playlist_* arrays: three tracks, the first
     * with a local path, the third of type audio.
     */
    private static void assertShippedTracks(Playlist playlist) {
        assertEquals(3, playlist.tracks.size());
        assertEquals("Northern Lights Overture", playlist.tracks.get(0).title);
        assertEquals("music/northern_lights_overture.mp3", playlist.tracks.get(0).path);
        assertEquals("Guitars over the city at night", playlist.tracks.get(2).description);
        assertEquals("audio", playlist.tracks.get(2).type);
    }

    @Test
    public void saveThenLoadGivesTheSameTracksAndAttributes() throws Exception {
        Playlist playlist = playlistWithAttributes();
        AudioItem item = new AudioItem();
        item.title = "Song";
        item.description = "Words";
        item.url = "http://host/song.mp3";
        item.type = "audio";
        playlist.tracks.add(item);
        AudioplayerPlaylistManager.setCurrentPlaylist(playlist);
        run(new Intent(AudioplayerPlaylistManager.ACTION_SAVE, null, app, AudioplayerPlaylistManager.class)
                .putExtra(AudioplayerPlaylistManager.EXTRA_FILENAME, "saved.json"));
        assertEquals(AudioplayerPlaylistManager.BROADCAST_PLAYLIST_SAVED, lastBroadcast().getAction());
        assertEquals(PlaylistStatus.SAVED, AudioplayerPlaylistManager.getStatus(app));

        // Cleared first, so the following checks can pass only on the playlist the load produced.
        AudioplayerPlaylistManager.setCurrentPlaylist(null);
        // Unlike the plain ACTION_LOAD intent, createLoadIntent loads a two-day-old file in the
        // stale test, whose name says it sets the age limit to zero.
        run(AudioplayerPlaylistManager.createLoadIntent(app, "saved.json"));

        assertEquals(AudioplayerPlaylistManager.BROADCAST_PLAYLIST_LOADED, lastBroadcast().getAction());
        assertEquals(PlaylistStatus.FRESH, AudioplayerPlaylistManager.getStatus(app));
        Playlist loaded = AudioplayerPlaylistManager.getCurrentPlaylist();
        assertEquals("mix-1", loaded.id);
        assertEquals("Mix", loaded.name);
        Playlist expected = playlistWithAttributes();
        // Compares every public String field of Playlist by name, id and name included, so a
        // string attribute added later is checked here without changes.
        for (java.lang.reflect.Field field : Playlist.class.getFields()) {
            if (field.getType() == String.class) {
                assertEquals(field.getName(), field.get(expected), field.get(loaded));
            }
        }
        AudioItem loadedItem = loaded.tracks.get(0);
        // A track saved with a URL and no path comes back with path still null, which the
        // concatenation prints as "null".
        assertEquals("Song Words http://host/song.mp3 audio null",
                loadedItem.title + " " + loadedItem.description + " " + loadedItem.url + " " + loadedItem.type + " " + loadedItem.path);
        // Loading also makes the playlist's first track the current track of AudioService.
        assertEquals("Song", AudioService.getCurrentTrack().title);
    }

    @Test
    public void expandBuildsTheTracksAndSavesOnlyWhenAsked() throws Exception {
        AudioplayerPlaylistManager.setCurrentPlaylist(playlistWithAttributes());
        run(expandIntent(PREFIX, AudioplayerPlaylistManager.class, "expanded.json", false));

        assertEquals(AudioplayerPlaylistManager.BROADCAST_PLAYLIST_EXPANDED, lastBroadcast().getAction());
        assertEquals(PlaylistStatus.EXPANDED, AudioplayerPlaylistManager.getStatus(app));
        assertShippedTracks(AudioplayerPlaylistManager.getCurrentPlaylist());
        assertEquals("Northern Lights Overture", AudioService.getCurrentTrack().title);
        assertEquals("author", AudioplayerPlaylistManager.getCurrentPlaylist().author);
        // With SAVE_AFTER_EXPANDING false, expanding changes the current playlist and keeps its
        // attributes, such as author, but writes no file.
        assertFalse(app.getFileStreamPath("expanded.json").exists());

        run(expandIntent(PREFIX, AudioplayerPlaylistManager.class, "expanded.json", true));
        // With saving asked for, the last broadcast is PLAYLIST_SAVED rather than
        // PLAYLIST_EXPANDED.
        assertEquals(AudioplayerPlaylistManager.BROADCAST_PLAYLIST_SAVED, lastBroadcast().getAction());
        assertTrue(app.getFileStreamPath("expanded.json").exists());
    }

    @Test
    public void expanderTakesEntriesWithASchemeAsUrlsAndStopsWhenCancelled() {
        String[] files = {"http://host/a.mp3", "b.mp3"};
        String[] texts = {"A", "B"};
        Playlist playlist = new Playlist.PlaylistExpander("e", "E").expand(files, texts, texts, texts).toPlaylist();
        assertEquals("e", playlist.id);
        assertEquals("http://host/a.mp3", playlist.tracks.get(0).url);
        assertNull(playlist.tracks.get(0).path);
        assertEquals("b.mp3", playlist.tracks.get(1).path);

        Playlist.PlaylistExpander cancelled = new Playlist.PlaylistExpander("e", "E");
        // Cancelling before expand leaves the result with no tracks, and the expander reports
        // cancelled afterwards.
        cancelled.cancel();
        assertTrue(cancelled.expand(files, texts, texts, texts).toPlaylist().tracks.isEmpty());
        assertTrue(cancelled.isCancelled());
    }

    @Test
    public void staleFilesAreNotLoadedUnlessTheAgeLimitIsZero() throws Exception {
        writeFile("old.json", "{\"id\":\"old\",\"tracks\":[]}");
        File file = app.getFileStreamPath("old.json");
        // Two days back is 2 * 24 * 60 * 60 * 1000 = 172,800,000 ms; the L suffix keeps that
        // product in long arithmetic.
        file.setLastModified(System.currentTimeMillis() - 2 * 24 * 60 * 60 * 1000L);

        // The plain load intent sets no age limit of zero, so the file is refused with status
        // STALE and no playlist is loaded.
        run(new Intent(AudioplayerPlaylistManager.ACTION_LOAD, null, app, AudioplayerPlaylistManager.class)
                .putExtra(AudioplayerPlaylistManager.EXTRA_FILENAME, "old.json"));
        assertEquals(AudioplayerPlaylistManager.BROADCAST_PLAYLIST_NOT_LOADED, lastBroadcast().getAction());
        assertEquals("STALE", lastBroadcast().getStringExtra(AudioplayerPlaylistManager.EXTRA_STATUS));

        run(AudioplayerPlaylistManager.createLoadIntent(app, "old.json"));
        assertEquals(AudioplayerPlaylistManager.BROADCAST_PLAYLIST_LOADED, lastBroadcast().getAction());
        assertEquals("old", AudioplayerPlaylistManager.getCurrentPlaylist().id);
    }

    @Test
    public void missingUnreadableAndUnnamedFilesAreToldApart() throws Exception {
        // Three failures are told apart: a missing file gives NOT_LOADED with NOT_FOUND,
        // unparsable content gives NOT_LOADED with ERROR_LOADING, and an empty filename gives an
        // ERROR broadcast with persisted status ERROR_LOADING.
        run(AudioplayerPlaylistManager.createLoadIntent(app, "missing.json"));
        assertEquals(AudioplayerPlaylistManager.BROADCAST_PLAYLIST_NOT_LOADED, lastBroadcast().getAction());
        assertEquals("NOT_FOUND", lastBroadcast().getStringExtra(AudioplayerPlaylistManager.EXTRA_STATUS));

        writeFile("broken.json", "not a playlist");
        run(AudioplayerPlaylistManager.createLoadIntent(app, "broken.json"));
        assertEquals(AudioplayerPlaylistManager.BROADCAST_PLAYLIST_NOT_LOADED, lastBroadcast().getAction());
        assertEquals("ERROR_LOADING", lastBroadcast().getStringExtra(AudioplayerPlaylistManager.EXTRA_STATUS));

        run(AudioplayerPlaylistManager.createLoadIntent(app, ""));
        assertEquals(AudioplayerPlaylistManager.BROADCAST_ERROR, lastBroadcast().getAction());
        assertEquals(PlaylistStatus.ERROR_LOADING, AudioplayerPlaylistManager.getStatus(app));
    }

    @Test
    public void cancelDuringLoadReportsCancelledLoading() throws Exception {
        // Writes the file with PlaylistLoader directly, so the service takes part only in the load
        // that is cancelled.
        new Playlist.PlaylistLoader(playlistWithAttributes()).save(app, "cancel.json");
        AudioplayerPlaylistManager manager = host.service(AudioplayerPlaylistManager.class);
        // The worker looper is read by reflection from the private field mServiceLooper; pausing
        // it keeps the queued load from running until the cancel has been delivered.
        Looper worker = ReflectionHelpers.getField(manager, "mServiceLooper");
        shadowOf(worker).pause();
        // onStartCommand is called directly with start ids 1 and 2, so the load is queued and the
        // cancel arrives while the load waits; unPausing then runs the load, which ends with
        // status CANCELLED_LOADING and no current playlist.
        manager.onStartCommand(AudioplayerPlaylistManager.createLoadIntent(app, "cancel.json"), 0, 1);
        manager.onStartCommand(new Intent(AudioplayerPlaylistManager.ACTION_CANCEL, null, app, AudioplayerPlaylistManager.class), 0, 2);
        shadowOf(worker).unPause();
        host.finish(manager);

        assertEquals(AudioplayerPlaylistManager.BROADCAST_ERROR, lastBroadcast().getAction());
        assertEquals(PlaylistStatus.CANCELLED_LOADING, AudioplayerPlaylistManager.getStatus(app));
        assertNull(AudioplayerPlaylistManager.getCurrentPlaylist());
    }

    @Test
    public void expandHandledAfterACancelReportsOnlyTheCancel() throws Exception {
        String prefix = Audioplayer_1589251356_1a840d9579_PlaylistManager.getActionPrefix();
        // This variant broadcasts under its own prefix, so its ERROR action needs its own
        // listener.
        List<Intent> errors = AppHost.listen(prefix + "broadcast.ERROR");
        Audioplayer_1589251356_1a840d9579_PlaylistManager.setCurrentPlaylist(playlistWithAttributes());
        // CANCEL is started before EXPAND; exactly one ERROR broadcast is expected, so the expand
        // handled after it reports the cancel and nothing more, and the status reads
        // CANCELLED_EXPANDING.
        host.start(new Intent(prefix + "action.CANCEL", null, app, Audioplayer_1589251356_1a840d9579_PlaylistManager.class));
        host.finish(host.start(expandIntent(prefix, Audioplayer_1589251356_1a840d9579_PlaylistManager.class, "", false)));

        assertEquals(1, errors.size());
        // This variant's static status query is readStatus rather than getStatus.
        assertEquals(PlaylistStatus.CANCELLED_EXPANDING, Audioplayer_1589251356_1a840d9579_PlaylistManager.readStatus(app));
    }

    @Test
    public void persistedStatusIsReadBackByTheStaticQueries() {
        List<String> answers = new ArrayList<>();
        for (PlaylistStatus status : new PlaylistStatus[] {PlaylistStatus.LOADING, PlaylistStatus.EXPANDING, PlaylistStatus.SAVING}) {
            // Writes STATUS straight into the preferences file named after the
            // Audioplayer_1589253640_31012c023f variant, which AudioplayerPlaylistManager's
            // queries then read back; commit writes synchronously, so the queries see the value at
            // once.
            app.getSharedPreferences("com.nordatro.Audioplayer_1589253640_31012c023f.PlaylistManager", Context.MODE_PRIVATE)
                    .edit().putString("STATUS", status.name()).commit();
            answers.add(AudioplayerPlaylistManager.getStatus(app) + " " + AudioplayerPlaylistManager.isExpanding(app) + " "
                    + AudioplayerPlaylistManager.isLoadingOrExpanding(app) + " " + AudioplayerPlaylistManager.isSavingOrExpanding(app));
        }
        // LOADING counts only as loading-or-expanding, EXPANDING counts for all three queries, and
        // SAVING only as saving-or-expanding.
        assertEquals("[LOADING false true false, EXPANDING true true true, SAVING false false true]", answers.toString());
    }

    @Test
    public void eachVariantExpandsSavesAndLoadsThroughTheSharedPlaylist() throws Exception {
        // Each variant goes through the same round: expand and save with its own prefix and file,
        // check by identity that its first track is AudioService's current track, clear, reload,
        // and check the shipped tracks, two attributes and status FRESH.
        Audioplayer_1589029577_f088dab4ba_PlaylistManager.setCurrentPlaylist(playlistWithAttributes());
        run(expandIntent(Audioplayer_1589029577_f088dab4ba_PlaylistManager.getActionPrefix(),
                Audioplayer_1589029577_f088dab4ba_PlaylistManager.class, "f088dab4ba.json", true));
        assertSame(Audioplayer_1589029577_f088dab4ba_PlaylistManager.getCurrentPlaylist().tracks.get(0), AudioService.getCurrentTrack());
        Audioplayer_1589029577_f088dab4ba_PlaylistManager.setCurrentPlaylist(null);
        run(Audioplayer_1589029577_f088dab4ba_PlaylistManager.createLoadIntent(app, "f088dab4ba.json"));
        Playlist loaded = Audioplayer_1589029577_f088dab4ba_PlaylistManager.getCurrentPlaylist();
        assertShippedTracks(loaded);
        // Each variant checks a different pair of attributes after reloading.
        assertEquals("urlPrefix movieFileExtension", loaded.urlPrefix + " " + loaded.movieFileExtension);
        assertEquals(PlaylistStatus.FRESH, Audioplayer_1589029577_f088dab4ba_PlaylistManager.getStatus(app));

        Audioplayer_1589251356_1a840d9579_PlaylistManager.setCurrentPlaylist(playlistWithAttributes());
        run(expandIntent(Audioplayer_1589251356_1a840d9579_PlaylistManager.getActionPrefix(),
                Audioplayer_1589251356_1a840d9579_PlaylistManager.class, "1a840d9579.json", true));
        assertSame(Audioplayer_1589251356_1a840d9579_PlaylistManager.getCurrentPlaylist().tracks.get(0), AudioService.getCurrentTrack());
        Audioplayer_1589251356_1a840d9579_PlaylistManager.setCurrentPlaylist(null);
        run(Audioplayer_1589251356_1a840d9579_PlaylistManager.createLoadIntent(app, "1a840d9579.json"));
        loaded = Audioplayer_1589251356_1a840d9579_PlaylistManager.getCurrentPlaylist();
        assertShippedTracks(loaded);
        assertEquals("Mix folder titleDescriptionSeparator", loaded.name + " " + loaded.folder + " " + loaded.titleDescriptionSeparator);
        assertEquals(PlaylistStatus.FRESH, Audioplayer_1589251356_1a840d9579_PlaylistManager.readStatus(app));

        Audioplayer_1589253973_2d05581a9f_PlaylistManager.setCurrentPlaylist(playlistWithAttributes());
        run(expandIntent(Audioplayer_1589253973_2d05581a9f_PlaylistManager.getActionPrefix(),
                Audioplayer_1589253973_2d05581a9f_PlaylistManager.class, "2d05581a9f.json", true));
        assertSame(Audioplayer_1589253973_2d05581a9f_PlaylistManager.getCurrentPlaylist().tracks.get(0), AudioService.getCurrentTrack());
        Audioplayer_1589253973_2d05581a9f_PlaylistManager.setCurrentPlaylist(null);
        run(Audioplayer_1589253973_2d05581a9f_PlaylistManager.createLoadIntent(app, "2d05581a9f.json"));
        loaded = Audioplayer_1589253973_2d05581a9f_PlaylistManager.getCurrentPlaylist();
        assertShippedTracks(loaded);
        assertEquals("Mix imageUrl category", loaded.name + " " + loaded.imageUrl + " " + loaded.category);
        assertEquals(PlaylistStatus.FRESH, Audioplayer_1589253973_2d05581a9f_PlaylistManager.getStatus(app));
    }
}
