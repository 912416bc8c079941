/*
 * Robolectric tests for AudioCacheService, run against a loopback HttpServer that serves a small
 * fake MP3 and an HTML page. Each test starts the service with an intent, then plays the part of
 * Android: runNext takes the next IntentService the code started, such as FileDownloader,
 * AudioCacheSaver, AudioCacheLoader or AudioCacheUpdater, checks its class and calls its
 * onHandleIntent directly. Local broadcasts are gathered into received, and received(name) filters
 * them, so assertions look at the reported actions and extras and at files in app storage.
 * tearDown destroys every service built through start and stops the server.
 */
package com.norverex.cintakusatuaryasatria;

import android.app.Application;
import android.app.IntentService;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.os.Looper;

import com.sun.net.httpserver.HttpServer;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;

import java.io.File;
import java.io.FileOutputStream;
import java.io.OutputStream;
import java.lang.reflect.Method;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.atomic.AtomicInteger;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class AudioCacheServiceTest {
    /**
     * Action and broadcast names include "AudioCache.", but extras use the shorter prefix. Tests
     * add these to the bare names the service uses.
     */
    private static final String ACTION = "com.norverex.cintakusatuaryasatria.AudioCache.action.";
    private static final String BROADCAST = "com.norverex.cintakusatuaryasatria.AudioCache.broadcast.";
    private static final String EXTRA = "com.norverex.cintakusatuaryasatria.extra.";
    /**
     * The content is never decoded; tests only compare these bytes with the file written to the
     * cache.
     */
    private static final byte[] AUDIO = "ID3 not really audio".getBytes();

    private final Application app = RuntimeEnvironment.getApplication();
    private final List<Intent> received = new ArrayList<>();
    /**
     * Counts requests that reach the server for /song.mp3, so a test can tell a real download from
     * a cache hit.
     */
    private final AtomicInteger songHits = new AtomicInteger();
    /**
     * tearDown destroys these; a test that destroys one early removes it first so it is not
     * destroyed twice.
     */
    private final List<ServiceController<AudioCacheService>> controllers = new ArrayList<>();
    private HttpServer server;

    @Before
    public void setUp() throws Exception {
        // Port 0 lets the system pick a free port, which url reads back. Backlog 0 uses the system
        // default.
        server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0);
        server.createContext("/song.mp3", exchange -> {
            songHits.incrementAndGet();
            exchange.getResponseHeaders().set("Content-Type", "audio/mpeg");
            exchange.sendResponseHeaders(200, AUDIO.length);
            exchange.getResponseBody().write(AUDIO);
            exchange.close();
        });
        // Answers 200 with an HTML content type and an empty body; the failure test expects this
        // to end in ERROR just like the 404 that an unregistered path like /missing.mp3 gets.
        server.createContext("/page.mp3", exchange -> {
            exchange.getResponseHeaders().set("Content-Type", "text/html; charset=utf-8");
            exchange.sendResponseHeaders(200, 0);
            exchange.close();
        });
        server.start();
        LocalBroadcasts.record(app, received, BROADCAST,
                "DOWNLOADED", "ALREADY_IN_CACHE", "DELETED", "ERROR", "SAVED", "LOADED", "STATUS_CHANGE");
    }

    @After
    public void tearDown() {
        for (ServiceController<AudioCacheService> controller : controllers) {
            controller.destroy();
        }
        server.stop(0);
    }

    private String url(String path) {
        return "http://127.0.0.1:" + server.getAddress().getPort() + path;
    }

    private Intent action(String name, String extra, String value) {
        return new Intent(ACTION + name).putExtra(EXTRA + extra, value);
    }

    // Android creates the service and hands it the intent
    private AudioCacheService start(Intent intent) {
        // Builds the service with the intent that startCommand passes on; flags 0 and start id 1.
        ServiceController<AudioCacheService> controller = Robolectric.buildService(AudioCacheService.class, intent);
        controllers.add(controller);
        AudioCacheService service = controller.create().startCommand(0, 1).get();
        // Runs work the service posted to the main looper, such as broadcasts.
        idle();
        return service;
    }

    // Android runs the next service that the code started (an IntentService) with its intent
    private void runNext(Class<? extends IntentService> type) throws Exception {
        // Pops the next started service, so each call consumes one start, in the order the code
        // started them.
        Intent intent = shadowOf(app).getNextStartedService();
        assertEquals(type.getName(), intent.getComponent().getClassName());
        IntentService service = Robolectric.buildService(type, intent).create().get();
        // Reflection is needed because onHandleIntent is protected; calling it directly runs the
        // work synchronously on the test thread instead of on IntentService's worker.
        Method onHandleIntent = IntentService.class.getDeclaredMethod("onHandleIntent", Intent.class);
        onHandleIntent.setAccessible(true);
        onHandleIntent.invoke(service, intent);
        idle();
    }

    private static void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }

    // FileDeleteTask reports on the main thread once its background thread is done
    private static void waitFor(File gone) throws InterruptedException {
        // Polls up to 500 times at 10 ms, about 5 s, for the file to disappear; the extra 50 ms
        // and the idle then let the report reach the main thread.
        for (int i = 0; i < 500 && gone.exists(); i++) {
            Thread.sleep(10);
        }
        Thread.sleep(50);
        idle();
    }

    private List<Intent> received(String name) {
        List<Intent> result = new ArrayList<>();
        for (Intent intent : received) {
            if ((BROADCAST + name).equals(intent.getAction())) {
                result.add(intent);
            }
        }
        return result;
    }

    private Intent download(String uri, boolean overwrite) {
        return action("DOWNLOAD", "FROM_URI", uri).putExtra(EXTRA + "OVERWRITE", overwrite);
    }

    @Test
    public void downloadsIntoTheCacheThenAnswersFromItAndOverwritesOnRequest() throws Exception {
        String uri = url("/song.mp3");
        // The autoplay pending intent is checked below as the first broadcast the application
        // sent.
        PendingIntent play = PendingIntent.getBroadcast(app, 0, new Intent("play"), PendingIntent.FLAG_IMMUTABLE);
        AudioCacheService service = start(download(uri, false)
                .putExtra(EXTRA + "AUTOPLAY", true).putExtra(EXTRA + "AUTOPLAY_INTENT", play));
        runNext(FileDownloader.class);

        Intent downloaded = received("DOWNLOADED").get(0);
        assertEquals(uri, downloaded.getStringExtra(EXTRA + "FROM_URI"));
        String path = downloaded.getStringExtra(EXTRA + "TO_PATH");
        assertArrayEquals(AUDIO, Files.readAllBytes(new File(path).toPath()));
        assertEquals("play", shadowOf(app).getBroadcastIntents().get(0).getAction());
        // onBind returns a ServiceBinder, so the test reaches the service through
        // AudioCacheContract just as a bound client would.
        AudioCacheContract contract = ((ServiceBinder<AudioCacheService>) service.onBind(new Intent())).getService();
        assertTrue(contract.isCached(uri));
        assertEquals(path, contract.getFilePath(uri));
        assertEquals(CacheItem.State.DOWNLOADED, contract.getCacheItem(uri).state);

        // Same URI without overwrite: answered from the cache, so no downloader is started and the
        // server sees no request.
        service.onStartCommand(download(uri, false), 0, 2);
        idle();
        assertEquals(path, received("ALREADY_IN_CACHE").get(0).getStringExtra(EXTRA + "TO_PATH"));
        assertNull(shadowOf(app).peekNextStartedService());

        // Overwrite forces a second fetch; the hit count of 2 confirms that the cache did not
        // answer it.
        service.onStartCommand(download(uri, true), 0, 3);
        runNext(FileDownloader.class);
        assertEquals(2, songHits.get());
        assertEquals(2, received("DOWNLOADED").size());
        assertTrue(received("ERROR").isEmpty());
    }

    @Test
    public void failedDownloadsReportAnErrorAndMarkTheItem() throws Exception {
        AudioCacheService service = start(download(url("/missing.mp3"), false));
        runNext(FileDownloader.class);
        service.onStartCommand(download(url("/page.mp3"), false), 0, 2);
        runNext(FileDownloader.class);

        List<Intent> errors = received("ERROR");
        assertEquals(2, errors.size());
        for (Intent error : errors) {
            String uri = error.getStringExtra(EXTRA + "FILE");
            assertTrue(error.getStringExtra(EXTRA + "ERROR_MESSAGE").length() > 0);
            assertEquals(CacheItem.State.ERROR, service.getCacheItem(uri).state);
            assertFalse(new File(service.getFilePath(uri)).exists());
        }
        assertTrue(errors.get(0).getStringExtra(EXTRA + "ERROR_MESSAGE").contains("404"));
        // An empty URI is refused without starting a download.
        assertFalse(service.downloadFile("", false, false, null));
    }

    @Test
    public void deleteRemovesTheCachedFile() throws Exception {
        String uri = url("/song.mp3");
        AudioCacheService service = start(download(uri, false));
        runNext(FileDownloader.class);
        File file = new File(service.getFilePath(uri));
        // deleting a local file needs no network
        ConnectivityManager connectivity = (ConnectivityManager) app.getSystemService(Context.CONNECTIVITY_SERVICE);
        // With no active network, the delete must still succeed.
        shadowOf(connectivity).setActiveNetworkInfo(null);

        service.onStartCommand(action("DELETE", "FROM_URI", uri), 0, 2);
        waitFor(file);
        assertFalse(file.exists());
        assertEquals(uri, received("DELETED").get(0).getStringExtra(EXTRA + "FROM_URI"));
        assertFalse(service.isCached(uri));
    }

    @Test
    public void savedCacheLoadsBackInANewService() throws Exception {
        AudioCacheService first = start(new Intent(ACTION + "START"));
        first.setItemKeep("song", true);
        first.onStartCommand(action("SAVE_CACHE", "FILENAME", "saved.cache"), 0, 2);
        // a change made while the save runs still counts as unsaved afterwards
        Thread.sleep(5);
        first.setItemState("song", CacheItem.State.DOWNLOADED);
        runNext(AudioCacheSaver.class);
        assertEquals("saved.cache", received("SAVED").get(0).getStringExtra(EXTRA + "FILENAME"));
        // ONLY_IF_CHANGED still leads to a saver run, and the second service later loads
        // DOWNLOADED, the state set after the first save began, so this second save wrote it.
        first.onStartCommand(action("SAVE_CACHE", "FILENAME", "saved.cache").putExtra(EXTRA + "ONLY_IF_CHANGED", true), 0, 3);
        runNext(AudioCacheSaver.class);
        // The first service is gone before the second one loads, so the cache comes only from the
        // saved file.
        controllers.remove(0).destroy();

        AudioCacheService second = start(action("LOAD_CACHE", "FILENAME", "saved.cache"));
        runNext(AudioCacheLoader.class);
        assertEquals("saved.cache", received("LOADED").get(0).getStringExtra(EXTRA + "FILENAME"));
        assertEquals("saved.cache", second.currentFile);
        assertTrue(second.isCached("song"));
        assertEquals(CacheItem.State.DOWNLOADED, second.getCacheItem("song").state);

        // a missing file and unreadable data each end in ERROR, and the current cache stays
        try (OutputStream out = app.openFileOutput("broken.cache", Context.MODE_PRIVATE)) {
            out.write("not an index".getBytes());
        }
        // Each bad file goes through a full loader run; together they must give exactly two ERROR
        // broadcasts.
        for (String name : new String[]{"missing.cache", "broken.cache"}) {
            second.onStartCommand(action("LOAD_CACHE", "FILENAME", name), 0, 3);
            runNext(AudioCacheLoader.class);
        }
        assertEquals(2, received("ERROR").size());
        assertEquals("saved.cache", second.currentFile);
    }

    @Test
    public void mergeAndDeleteFoldsAnotherCacheFileIntoTheCurrentOne() throws Exception {
        AudioCacheService service = start(new Intent(ACTION + "START"));
        service.setItemState("queued", CacheItem.State.QUEUED);
        AudioCacheMap other = new AudioCacheMap(10, null);
        other.setKeep("kept", true);
        try (OutputStream out = app.openFileOutput("other.cache", Context.MODE_PRIVATE)) {
            other.writeTo(out);
        }
        Intent load = new Intent(app, AudioCacheLoader.class).putExtra(EXTRA + "FILENAME", "other.cache")
                .putExtra(EXTRA + "MERGE_AND_DELETE", true);
        // Starts the loader directly, not through the service, with merging and deletion of the
        // source requested.
        app.startService(load);
        runNext(AudioCacheLoader.class);
        // Deleting the merged file runs in the background, so the test waits for it before
        // checking.
        waitFor(app.getFileStreamPath("other.cache"));

        assertTrue(service.isCached("kept"));
        // An item that exists only in the current cache keeps its state, so merging adds entries
        // without replacing the current map.
        assertEquals(CacheItem.State.QUEUED, service.getCacheItem("queued").state);
        assertFalse(app.getFileStreamPath("other.cache").exists());
        // No map is left registered under the merged file's name.
        assertNull(AudioCacheService.getCacheMap("other.cache"));
        assertEquals(1, received("LOADED").size());
    }

    @Test
    public void downloadForAnotherCacheFileIsRecordedInThatFile() throws Exception {
        String uri = url("/song.mp3");
        AudioCacheService service = start(action("SAVE_CACHE", "FILENAME", "a.cache"));
        runNext(AudioCacheSaver.class);
        service.onStartCommand(action("LOAD_CACHE", "FILENAME", "a.cache"), 0, 2);
        runNext(AudioCacheLoader.class);
        service.onStartCommand(download(uri, false), 0, 3);
        // The download intent for a.cache is taken but not run, so it can be replayed after the
        // switch to b.cache.
        Intent downloadForA = shadowOf(app).getNextStartedService();
        // the cache switches to b.cache while the download for a.cache runs
        service.onStartCommand(action("SAVE_CACHE", "FILENAME", "b.cache"), 0, 4);
        runNext(AudioCacheSaver.class);
        service.onStartCommand(action("LOAD_CACHE", "FILENAME", "b.cache"), 0, 5);
        runNext(AudioCacheLoader.class);
        assertEquals("b.cache", service.currentFile);
        app.startService(downloadForA);
        runNext(FileDownloader.class);
        // the download's end saves the current cache, then the updater records it in a.cache
        runNext(AudioCacheSaver.class);
        // The saver and the updater must follow the downloader in this order; runNext fails if a
        // different class was started.
        runNext(AudioCacheUpdater.class);

        AudioCacheMap a = new AudioCacheMap(10, null);
        a.readFrom(app.openFileInput("a.cache"));
        assertTrue(a.isCached(uri));
        assertEquals(CacheItem.State.DOWNLOADED, a.getCacheItem(uri).state);
        assertEquals(service.getFilePath(uri), a.getFilePath(uri));
        assertEquals(2, received("DOWNLOADED").size());
    }

    @Test
    public void stateChangesAreBroadcastAndTheLeastRecentlyUsedItemIsDropped() throws Exception {
        AudioCacheService service = start(new Intent(ACTION + "START"));
        // The progress value 40 is arbitrary; the broadcast carries the file and the state name
        // checked below.
        service.setItemProgressState("song", 40, CacheItem.State.DOWNLOADING);
        idle();
        Intent change = received("STATUS_CHANGE").get(0);
        assertEquals("song", change.getStringExtra(EXTRA + "FILE"));
        assertEquals("DOWNLOADING", change.getStringExtra(EXTRA + "STATUS"));

        File old = new File(service.getCacheDirectory(), "old.mp3");
        old.getParentFile().mkdirs();
        assertTrue(old.createNewFile());
        // Points the entry at a real file so that evicting it must delete that file.
        service.cacheMap.setPath("old", old.getName());
        service.setItemKeep("old", true);
        // Touching "song" makes it more recently used than "old", although "song" was added first;
        // without this, "song" would be the one evicted.
        service.getCacheItem("song");
        // Example with default size N: "song", "old" and item2 to itemN make N+1 entries, one over
        // capacity. The least recently used, "old", is evicted even though keep is set.
        for (int i = 2; i <= AudioCacheService.getDefaultCacheSize(); i++) {
            service.setItemKeep("item" + i, false);
        }
        idle();
        assertFalse(service.hasItem("old"));
        assertTrue(service.hasItem("song"));
        assertFalse(old.exists());
        // Eviction reports the dropped key as a DELETED broadcast, like an explicit delete.
        assertEquals("old", received("DELETED").get(0).getStringExtra(EXTRA + "FROM_URI"));
    }

    @Test
    public void generatedFileNamesKeepTheExtensionAndDifferPerUri() {
        AudioCacheMap map = new AudioCacheMap(10, null);
        // The query string does not hide the ".mp3" extension, and a different host with the same
        // path gets a different name.
        String a = map.generateFileName("http://one.example/song.mp3?x=1");
        assertTrue(a.endsWith(".mp3"));
        assertNotEquals(a, map.generateFileName("http://two.example/song.mp3"));
    }
}
