/*
 * Robolectric tests for AudioCacheService, FileDownloader and AudioCacheMap. Downloads go to a
 * local HttpServer on loopback, so real bytes flow without an outside network. AppHost creates
 * each started service and hands it its intents, which Robolectric alone only records. Tests
 * record local broadcasts by action and compare their extras in arrival order. The server sends
 * SONG in two parts and can hold a response between them, which lets a test see a download while
 * it runs and cancel it.
 */
package com.nordatro;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;

import com.nordatro.CacheItem.Status;
import com.sun.net.httpserver.HttpServer;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.File;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.Executors;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicInteger;

@RunWith(RobolectricTestRunner.class)
public class AudioCacheServiceTest {

    /**
     * Extra names and broadcast actions are built by appending a suffix to these prefixes, as in
     * BROADCAST + "DOWNLOADED".
     */
    private static final String EXTRA = "com.nordatro.extra.";
    private static final String BROADCAST = "com.nordatro.AudioCache.broadcast.";
    /**
     * 150000 zero bytes, sent as 70000 bytes and then the remaining 80000. The full length is
     * announced in the header and compared with the size of the downloaded file.
     */
    private static final byte[] SONG = new byte[150000];

    private final Application app = RuntimeEnvironment.getApplication();
    private final AppHost host = new AppHost();
    /**
     * Counts every request the server receives, so a test can show that a cached or cancelled
     * download fetched nothing.
     */
    private final AtomicInteger requests = new AtomicInteger();
    /**
     * Holds "/slow" responses after their first 70000 bytes until a test counts it down.
     * stopServer also counts it down, so no handler is left waiting the full 20 seconds.
     */
    private final CountDownLatch release = new CountDownLatch(1);
    private HttpServer server;
    private String base;

    @Before
    public void startServer() throws Exception {
        // Port 0 lets the system pick a free port, which is read back after start to build base.
        server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0);
        server.setExecutor(Executors.newCachedThreadPool());
        server.createContext("/", exchange -> {
            requests.incrementAndGet();
            String path = exchange.getRequestURI().getPath();
            // The path picks the content type: "/page..." is sent as text/html and any other path
            // as audio/mpeg, so "/page.mp3" exercises the MIME check.
            exchange.getResponseHeaders().set("Content-Type", path.startsWith("/page") ? "text/html; charset=utf-8" : "audio/mpeg");
            // "/missing" gets status 500 but still receives the same body, so the error must come
            // from the status alone.
            exchange.sendResponseHeaders(path.startsWith("/missing") ? 500 : 200, SONG.length);
            try (OutputStream out = exchange.getResponseBody()) {
                out.write(SONG, 0, 70000);
                out.flush();
                if (path.startsWith("/slow")) {
                    release.await(20, TimeUnit.SECONDS);
                }
                out.write(SONG, 70000, SONG.length - 70000);
            } catch (InterruptedException | java.io.IOException e) {
                // the client went away
            }
        });
        server.start();
        base = "http://127.0.0.1:" + server.getAddress().getPort();
    }

    @After
    public void stopServer() {
        release.countDown();
        server.stop(0);
    }

    private Intent cacheIntent(String action) {
        return new Intent(app, AudioCacheService.class).setAction("com.nordatro.AudioCache.action." + action);
    }

    /**
     * One value per intent, in arrival order; an intent without the extra contributes null.
     */
    private static List<String> extras(List<Intent> intents, String name) {
        List<String> values = new ArrayList<>();
        for (Intent intent : intents) {
            values.add(intent.getStringExtra(EXTRA + name));
        }
        return values;
    }

    @Test
    public void downloadFetchesIntoTheCacheFolderAndASecondRequestIsAnsweredFromTheCache() throws Exception {
        List<Intent> statuses = AppHost.listen(BROADCAST + "STATUS_CHANGE");
        List<Intent> answers = AppHost.listen(BROADCAST + "DOWNLOADED", BROADCAST + "ALREADY_IN_CACHE");
        AudioCacheService service = host.service(AudioCacheService.class);
        String uri = base + "/music/song.mp3";
        PendingIntent autoplay = PendingIntent.getBroadcast(app, 0, new Intent("test.AUTOPLAY"), PendingIntent.FLAG_IMMUTABLE);

        // The autoplay PendingIntent carries its own action, so its firing can be told apart from
        // the cache's broadcasts.
        host.start(cacheIntent("DOWNLOAD").putExtra(EXTRA + "FROM_URI", uri)
                .putExtra(EXTRA + "AUTOPLAY", true).putExtra(EXTRA + "AUTOPLAY_INTENT", autoplay));
        // Runs the cache service's intent and then the FileDownloader it starts, so all three
        // status broadcasts have arrived by the assertion.
        host.runStartedServices();

        assertEquals(Arrays.asList("QUEUED", "DOWNLOADING", "DOWNLOADED"), extras(statuses, "STATUS"));
        File file = new File(service.getLocalPath(uri));
        // The local file is named after the last segment of the URL path, inside the cache
        // directory.
        assertEquals(new File(service.getCacheDirectory(), "song.mp3"), file);
        assertEquals(SONG.length, file.length());
        assertTrue(service.getItem(uri).pinned);
        assertEquals(BROADCAST + "DOWNLOADED", answers.get(0).getAction());
        assertEquals("test.AUTOPLAY", shadowOf(app).getBroadcastIntents().get(0).getAction());

        // The second request for the same URI is answered from the cache, and the request count
        // stays at one.
        assertTrue(service.download(uri));
        host.runStartedServices();
        assertEquals(BROADCAST + "ALREADY_IN_CACHE", answers.get(1).getAction());
        assertEquals(Status.READY, service.getItem(uri).status);
        assertEquals(1, requests.get());
        assertFalse(shadowOf(service).isLastForegroundNotificationAttached());
        // An empty URI is refused with false.
        assertFalse(service.download(""));
        assertFalse(shadowOf(service).isLastForegroundNotificationAttached());
    }

    @Test
    public void serverErrorsAndUnacceptableMimeTypesEndInError() throws Exception {
        List<Intent> errors = AppHost.listen(BROADCAST + "ERROR");
        AudioCacheService service = host.service(AudioCacheService.class);
        // Both downloads are queued before either runs, so their error broadcasts arrive in call
        // order: the 500 first, then the text/html rejection.
        service.download(base + "/missing.mp3");
        service.download(base + "/page.mp3");
        host.runStartedServices();

        assertEquals(Status.ERROR, service.getItem(base + "/missing.mp3").status);
        assertEquals(Status.ERROR, service.getItem(base + "/page.mp3").status);
        assertTrue(extras(errors, "ERROR_MESSAGE").get(0).contains("500"));
        assertTrue(extras(errors, "ERROR_MESSAGE").get(1).contains("text/html"));
        assertFalse(new File(service.getLocalPath(base + "/page.mp3")).exists());
    }

    @Test
    public void runningDownloadShowsItsProgressAndCancelRemovesThePartialFile() throws Exception {
        List<Intent> progress = AppHost.listen("com.nordatro.FileDownloader.broadcast.PROGRESS");
        AudioCacheService service = host.service(AudioCacheService.class);
        String uri = base + "/slow.mp3";
        service.download(uri);
        // Started by hand rather than through runStartedServices, so the downloader is not
        // finished while the server holds the response after 70000 bytes.
        FileDownloader downloader = (FileDownloader) host.start(shadowOf(app).getNextStartedService());
        File partial = new File(service.getLocalPath(uri));
        // The download runs off the main thread, so the test polls until the first progress
        // broadcast arrives.
        AppHost.waitFor(() -> !progress.isEmpty());
        NotificationManager notifications = (NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE);
        Notification notification = shadowOf(notifications).getNotification(R.id.audio_download_notification);
        assertEquals("slow.mp3", notification.extras.getCharSequence(Notification.EXTRA_TEXT).toString());
        // The progress maximum is the length the server announced. The current progress is above
        // zero because the first 70000 bytes have arrived.
        assertEquals(SONG.length, notification.extras.getInt(Notification.EXTRA_PROGRESS_MAX));
        assertTrue(notification.extras.getInt(Notification.EXTRA_PROGRESS) > 0);
        assertTrue(partial.exists());

        // The cancel intent reaches the downloader while it is blocked. Releasing the server then
        // lets the read end, and finish drains the downloader's looper before the partial file is
        // checked.
        service.cancelDownload(uri);
        host.start(shadowOf(app).getNextStartedService());
        release.countDown();
        host.finish(downloader);

        assertEquals(Status.CANCELLED, service.getItem(uri).status);
        assertFalse(partial.exists());
    }

    @Test
    public void cancelOfAQueuedDownloadFetchesNothing() throws Exception {
        AudioCacheService service = host.service(AudioCacheService.class);
        String uri = base + "/song.mp3";
        service.download(uri);
        Intent download = shadowOf(app).getNextStartedService();
        service.cancelDownload(uri);
        Intent cancel = shadowOf(app).getNextStartedService();
        FileDownloader downloader = host.service(FileDownloader.class);
        // The cancel is handed over before the download intent, so the download finds its entry
        // cancelled and the server sees no request.
        downloader.onStartCommand(cancel, 0, 1);
        downloader.onStartCommand(download, 0, 2);
        host.finish(downloader);

        assertEquals(Status.CANCELLED, service.getItem(uri).status);
        assertEquals(0, requests.get());
    }

    @Test
    public void deleteRemovesTheDownloadedFileAndUnpinsTheEntry() throws Exception {
        List<Intent> deleted = AppHost.listen(BROADCAST + "DELETED");
        AudioCacheService service = host.service(AudioCacheService.class);
        String uri = base + "/song.mp3";
        service.download(uri);
        host.runStartedServices();
        File file = new File(service.getLocalPath(uri));
        assertTrue(file.exists());

        host.start(cacheIntent("DELETE").putExtra(EXTRA + "FROM_URI", uri));
        // The delete completes off the main thread, so the test waits for its broadcast.
        AppHost.waitFor(() -> !deleted.isEmpty());

        assertFalse(file.exists());
        assertFalse(service.getItem(uri).pinned);
        // Deleting keeps the entry, now unpinned and READY, rather than removing it.
        assertEquals(Status.READY, service.getItem(uri).status);
    }

    @Test
    public void saveAndLoadCacheWriteAndReadTheNamedFile() throws Exception {
        List<Intent> notFound = AppHost.listen("com.nordatro.AudioCacheLoader.broadcast.FILE_NOT_FOUND");
        List<Intent> answers = AppHost.listen(BROADCAST + "SAVED", BROADCAST + "LOADED");
        AudioCacheService service = host.service(AudioCacheService.class);
        service.setSizeAndStatus("track", 42, Status.DOWNLOADED);
        // The entry set just above should be written to the private file named "saved".
        host.start(cacheIntent("SAVE_CACHE").putExtra(EXTRA + "FILENAME", "saved"));
        host.runStartedServices();
        assertEquals(BROADCAST + "SAVED", answers.get(0).getAction());
        assertTrue(app.getFileStreamPath("saved").exists());

        // Another run of the app: the name is current, the entries are only in the file.
        AudioCacheService.registerMap("saved", new AudioCacheMap(8, null));
        AudioCacheService restarted = Robolectric.buildService(AudioCacheService.class).create().get();
        restarted.setCurrentCache("saved");
        // The first load finds the file and restores the entry. The second names a file that does
        // not exist and should yield FILE_NOT_FOUND carrying that name.
        restarted.onStartCommand(cacheIntent("LOAD_CACHE").putExtra(EXTRA + "FILENAME", "saved"), 0, 1);
        restarted.onStartCommand(cacheIntent("LOAD_CACHE").putExtra(EXTRA + "FILENAME", "absent"), 0, 2);
        host.runStartedServices();

        assertEquals(BROADCAST + "LOADED", answers.get(1).getAction());
        assertEquals(42, restarted.getItem("track").size);
        assertEquals(Status.DOWNLOADED, restarted.getItem("track").status);
        assertEquals("absent", notFound.get(0).getStringExtra(EXTRA + "FILENAME"));
    }

    @Test
    public void switchingCachesSavesTheOldOneAndLoadAndMergeFoldsItBackIn() throws Exception {
        AudioCacheService service = host.service(AudioCacheService.class);
        service.setStatus("early", Status.READY);
        service.setCurrentCache("first");
        host.runStartedServices();
        // Before the first switch nothing is saved, so entries made earlier stay. The second
        // switch saves "first" and starts empty.
        assertTrue("the first switch keeps the entries, no file being saved", service.hasItem("early"));
        service.setStatus("a", Status.READY);
        service.setCurrentCache("second");
        host.runStartedServices();
        File first = app.getFileStreamPath("first");
        assertTrue(first.exists());
        assertFalse(service.hasItem("a"));

        service.setStatus("b", Status.READY);
        // Folds the entries saved under "first" into the current map, keeping "b". The file is
        // then removed off the main thread, hence the wait.
        service.loadAndMerge("first");
        host.runStartedServices();

        assertTrue(service.hasItem("a"));
        assertTrue(service.hasItem("b"));
        AppHost.waitFor(() -> !first.exists());

        // Another run of the app, whose first switch goes to a name saved before.
        AudioCacheMap saved = new AudioCacheMap(8, null);
        saved.setStatus("c", Status.READY);
        // Written straight to the file so that a fresh service's very first switch finds a saved
        // map to load alongside its own entries.
        saved.write(app.getFileStreamPath("third"));
        AudioCacheService restarted = Robolectric.buildService(AudioCacheService.class).create().get();
        restarted.setStatus("d", Status.READY);
        restarted.setCurrentCache("third");
        host.runStartedServices();
        assertTrue(restarted.hasItem("c"));
        assertTrue("the first switch keeps the entries, the saved file loaded", restarted.hasItem("d"));
    }

    @Test
    public void downloadForAnotherCacheIsRecordedInThatCachesSavedMap() throws Exception {
        List<Intent> updated = AppHost.listen("com.nordatro.AudioCacheUpdater.broadcast.SAVED");
        List<Intent> downloaded = AppHost.listen(BROADCAST + "DOWNLOADED");
        AudioCacheService service = host.service(AudioCacheService.class);
        String uri = base + "/other.mp3";
        service.setCurrentCache("earlier");
        service.download(uri);
        // The switch comes before the download runs, so its result is written to the saved map of
        // "earlier" rather than to the current one.
        service.setCurrentCache("later");
        host.runStartedServices();

        assertEquals(uri, updated.get(0).getStringExtra(EXTRA + "KEY"));
        assertEquals("earlier", updated.get(0).getStringExtra(EXTRA + "AUDIO_CACHE_FILENAME"));
        assertEquals(uri, downloaded.get(0).getStringExtra(EXTRA + "FROM_URI"));
        assertFalse(service.hasItem(uri));
        AudioCacheMap saved = new AudioCacheMap(8, null);
        saved.read(app.getFileStreamPath("earlier"));
        assertEquals(Status.DOWNLOADED, saved.getStatus(uri));
        assertTrue(saved.getItem(uri).pinned);
    }

    @Test
    public void boundServiceActsOnTheCurrentMap() {
        AudioCacheService service = host.service(AudioCacheService.class);
        @SuppressWarnings("unchecked")
        ServiceBinder<AudioCacheService> binder = (ServiceBinder<AudioCacheService>) service.onBind(cacheIntent("START"));
        AudioCacheService bound = binder.getService();
        String uri = "http://example.invalid/a/tune.ogg?x=1";

        bound.setSizeAndStatus(uri, 7, Status.QUEUED);
        assertTrue(bound.hasItem(uri));
        assertFalse(bound.isCached(uri));
        bound.setStatus(uri, Status.DOWNLOADED);
        bound.setPinned(uri, true);
        bound.setSize(uri, 9);
        assertTrue(bound.isCached(uri));
        assertEquals(9, bound.getItem(uri).size);
        assertTrue(bound.getItem(uri).pinned);
        // The file name drops the query string: ".../a/tune.ogg?x=1" gives "tune.ogg". An unknown
        // key gives an empty local path.
        assertEquals("tune.ogg", bound.getFileName(uri));
        assertFalse(bound.hasItem("unknown"));
        assertEquals("", bound.getLocalPath("unknown"));
    }

    @Test
    public void fullMapDropsTheLeastRecentlyUsedUnpinnedEntryAndItsFile() throws Exception {
        List<String> deleted = new ArrayList<>();
        // Capacity 2. "a" is pinned, "b" has a real file, and reading "a" makes "b" the least
        // recently used. Adding "c" evicts "b", deletes its file and reports success to the
        // listener.
        AudioCacheMap map = new AudioCacheMap(2, (item, localPath, success) -> deleted.add(item + " " + success));
        File fileB = File.createTempFile("bee", ".mp3");
        map.setPinned("a", true);
        map.setLocalPath("b", fileB.getPath());
        map.getItem("a");
        map.setStatus("c", Status.READY);

        assertTrue(map.hasItem("a"));
        assertFalse(map.hasItem("b"));
        assertTrue(map.hasItem("c"));
        assertFalse(fileB.exists());
        assertEquals(Arrays.asList("b true"), deleted);
    }

    @Test
    public void writeThenReadGivesTheSameEntriesInTheSameOrder() throws Exception {
        AudioCacheMap map = new AudioCacheMap(2, null);
        map.setSizeAndStatus("x", 3, Status.DOWNLOADED);
        map.setLocalPath("x", "/cache/x.mp3");
        map.setPinned("x", true);
        map.setSize("y", 1);
        File file = File.createTempFile("cache", ".json");
        map.write(file);

        // Entry "x" is pinned, so once "z" is added to the full two-entry map that was read back,
        // "y" is the one dropped.
        AudioCacheMap read = new AudioCacheMap(2, null);
        read.read(file);
        assertEquals("/cache/x.mp3", read.getLocalPath("x"));
        assertEquals(3, read.getItem("x").size);
        assertEquals(Status.DOWNLOADED, read.getStatus("x"));
        assertTrue(read.getItem("x").pinned);
        assertEquals(null, read.getStatus("y"));
        read.setSize("z", 1);
        assertFalse("the least recently used entry comes first", read.hasItem("y"));
    }

    @Test
    public void mergePutsTheOtherMapsEntriesIntoThisOne() {
        AudioCacheMap map = new AudioCacheMap(8, null);
        map.setStatus("a", Status.READY);
        map.setStatus("b", Status.READY);
        AudioCacheMap other = new AudioCacheMap(8, null);
        other.setStatus("b", Status.DOWNLOADED);
        other.setStatus("c", Status.QUEUED);

        // On a shared key the other map's entry wins, so "b" becomes DOWNLOADED. Keys found in
        // only one map are all kept.
        map.merge(other);
        assertEquals(Status.READY, map.getStatus("a"));
        assertEquals(Status.DOWNLOADED, map.getStatus("b"));
        assertEquals(Status.QUEUED, map.getStatus("c"));
    }
}
