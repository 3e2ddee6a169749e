/*
 * Drives AudioCacheService through its methods and through intents passed to onStartCommand. It
 * checks what the service broadcasts, what lands on disk and what its cache maps hold. A loopback
 * HTTP server serves a random audio body, an HTML page and a slow track whose second half waits on
 * a latch, so tests can act while a download runs. Cache files are selected, saved, reloaded and
 * merged, with registered maps cleared between steps to force reads from disk.
 */
package com.cyvinex.skrillexmusichot;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.PendingIntent;
import android.content.Intent;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.File;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;
import java.util.Random;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ServiceController;

/**
 * AudioCacheService as Android runs it. The test plays the host: each service that the cache
 * starts is created and handed its intents, and the audio comes from a loopback HTTP server.
 */
@RunWith(RobolectricTestRunner.class)
public class AudioCacheServiceTest {
    private static final String BROADCAST = "com.cyvinex.skrillexmusichot.AudioCache.broadcast.";
    private static final String EXTRA = "com.cyvinex.skrillexmusichot.extra.";
    /**
     * The cache file names used by the tests; setUp clears the registered map of each one.
     */
    private static final String[] CACHE_FILES = {"cache.txt", "other.txt", "a.txt", "b.txt"};

    /**
     * 200000 bytes, filled by a Random seeded with 1, so the content is the same on every run.
     */
    private final byte[] audio = new byte[200000];
    /**
     * Holds /slow.mp3 between its two halves until a test or tearDown counts it down.
     */
    private final CountDownLatch release = new CountDownLatch(1);
    private HttpServer server;
    private TestHost host;
    private Application context;
    private ServiceController<AudioCacheService> controller;
    private AudioCacheService cache;
    private int startId;

    @Before
    public void setUp() throws Exception {
        new Random(1).nextBytes(audio);
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        server.createContext("/track.mp3", exchange -> reply(exchange, "audio/mpeg", audio));
        server.createContext("/page.html", exchange -> reply(exchange, "text/html; charset=utf-8", "<html></html>".getBytes("UTF-8")));
        server.createContext("/slow.mp3", exchange -> {
            exchange.getResponseHeaders().set("Content-Type", "audio/mpeg");
            // The declared length is twice what is sent first, so the client sees an unfinished
            // body while the handler waits.
            exchange.sendResponseHeaders(200, audio.length * 2L);
            try (OutputStream out = exchange.getResponseBody()) {
                out.write(audio);
                out.flush();
                // Waits at most 10 seconds, so an unreleased latch holds the server thread for no
                // longer than that.
                release.await(10, TimeUnit.SECONDS);
                out.write(audio);
            } catch (InterruptedException | java.io.IOException e) {
                // the client gave up
            }
        });
        server.start();

        for (String name : CACHE_FILES) {
            // registerMap is static, so the maps outlive a service instance. Registering null
            // drops any map left by an earlier test.
            AudioCacheService.registerMap(name, null);
        }
        List<String> actions = new ArrayList<>();
        for (String name : new String[] {"STATUS_CHANGE", "SAVED", "LOADED", "CANCELLED", "ERROR", "DOWNLOADING",
                "DOWNLOADED", "DELETED", "ALREADY_IN_CACHE"}) {
            actions.add(BROADCAST + name);
        }
        actions.add("com.cyvinex.skrillexmusichot.FileDownloader.broadcast.PROGRESS");
        // The host is given every cache broadcast and the downloader's PROGRESS, so tests can
        // await them.
        host = new TestHost(actions.toArray(new String[0]));
        context = host.context;
        // The service is only created, not started. Tests drive it through its methods or by
        // calling onStartCommand with a fresh startId.
        controller = Robolectric.buildService(AudioCacheService.class).create();
        cache = controller.get();
    }

    @After
    public void tearDown() {
        // The latch is released first, so a /slow.mp3 handler that is still waiting returns before
        // the server stops.
        release.countDown();
        server.stop(0);
        controller.destroy();
        host.close();
    }

    private static void reply(HttpExchange exchange, String type, byte[] body) throws java.io.IOException {
        exchange.getResponseHeaders().set("Content-Type", type);
        exchange.sendResponseHeaders(200, body.length);
        try (OutputStream out = exchange.getResponseBody()) {
            out.write(body);
        }
    }

    private String url(String path) {
        return "http://127.0.0.1:" + server.getAddress().getPort() + path;
    }

    private Intent start(String action) {
        return new Intent("com.cyvinex.skrillexmusichot.AudioCache.action." + action, null, context, AudioCacheService.class);
    }

    private String downloadTrack() throws Exception {
        String url = url("/track.mp3");
        assertTrue(cache.download(url));
        Intent downloaded = host.await(BROADCAST + "DOWNLOADED");
        assertEquals(url, downloaded.getStringExtra(EXTRA + "FROM_URI"));
        return url;
    }

    private void selectNew(String filename) throws Exception {
        cache.selectFile(filename);
        host.await(BROADCAST + "ERROR"); // the loader finds no such file yet
    }

    @Test
    public void downloadFetchesTheFileIntoTheCache() throws Exception {
        String url = url("/track.mp3");
        assertTrue(cache.download(url));
        assertEquals(url, host.await(BROADCAST + "DOWNLOADING").getStringExtra(EXTRA + "FROM_URI"));
        Intent downloaded = host.await(BROADCAST + "DOWNLOADED");

        String path = downloaded.getStringExtra(EXTRA + "TO_PATH");
        // The cached file keeps the .mp3 ending of the url's path.
        assertTrue(path.endsWith(".mp3"));
        assertArrayEquals(audio, Files.readAllBytes(new File(path).toPath()));
        assertTrue(cache.isCached(url));
        assertEquals(path, cache.getPath(url));
        assertEquals(CacheItem.Status.DOWNLOADED, cache.getItem(url).status);

        // A second download of a cached url still returns true, but only reports ALREADY_IN_CACHE
        // and sets the status to READY.
        assertTrue(cache.download(url));
        assertEquals(path, host.await(BROADCAST + "ALREADY_IN_CACHE").getStringExtra(EXTRA + "TO_PATH"));
        assertEquals(CacheItem.Status.READY, cache.getItem(url).status);
        assertTrue(shadowOf(cache).isForegroundStopped());
    }

    @Test
    public void htmlReplyIsRefused() throws Exception {
        String url = url("/page.html");
        assertTrue(cache.download(url));
        Intent error = host.await(BROADCAST + "ERROR");
        // The refusal names the reply's content type.
        assertTrue(error.getStringExtra(EXTRA + "FILE").contains("text/html"));
        assertEquals(CacheItem.Status.ERROR, cache.getItem(url).status);
        assertFalse(cache.isCached(url));
        // getPath gives a path even for an uncached url, and no file may be left there.
        assertFalse(new File(cache.getPath(url)).exists());
    }

    @Test
    public void autoplaySendsItsPendingIntent() throws Exception {
        PendingIntent play = PendingIntent.getBroadcast(context, 0, new Intent("test.PLAY"), PendingIntent.FLAG_IMMUTABLE);
        Intent download = start("DOWNLOAD").putExtra(EXTRA + "FROM_URI", url("/track.mp3"))
                .putExtra(EXTRA + "AUTOPLAY", true).putExtra(EXTRA + "AUTOPLAY_INTENT", play);
        controller.get().onStartCommand(download, 0, ++startId);
        host.await(BROADCAST + "DOWNLOADED");
        // The autoplay intent is a broadcast, so it appears among the context's sent broadcasts.
        boolean played = false;
        for (Intent sent : shadowOf(context).getBroadcastIntents()) {
            played |= "test.PLAY".equals(sent.getAction());
        }
        assertTrue(played);
    }

    @Test
    public void cancelDownloadStopsARunningDownload() throws Exception {
        String url = url("/slow.mp3");
        assertTrue(cache.download(url));
        // The first PROGRESS means the first half has arrived and the handler is now waiting on
        // release.
        host.await("FileDownloader.broadcast.PROGRESS");
        assertEquals(CacheItem.Status.DOWNLOADING, cache.getItem(url).status);

        cache.cancelDownload(url);
        // Runs the services that the cancel started.
        host.runStartedServices();
        // Releasing frees the server handler, which would otherwise wait its full 10 seconds.
        release.countDown();
        Intent change;
        // Other status changes can come first, so broadcasts are taken until one reports
        // CANCELLED.
        do {
            change = host.await(BROADCAST + "STATUS_CHANGE");
        } while (!"CANCELLED".equals(change.getStringExtra(EXTRA + "STATUS")));
        assertEquals(url, change.getStringExtra(EXTRA + "FILE"));
        assertFalse(cache.isCached(url));
        // The partly written file is removed.
        assertFalse(new File(cache.getPath(url)).exists());
    }

    @Test
    public void deleteItemRemovesTheFile() throws Exception {
        String url = downloadTrack();
        String path = cache.getPath(url);

        assertTrue(cache.deleteItem(url));
        Intent deleted = host.await(BROADCAST + "DELETED");
        assertEquals(path, deleted.getStringExtra(EXTRA + "TO_PATH"));
        assertFalse(new File(path).exists());
        assertFalse(cache.isCached(url));
        // Deleting an entry that is no longer there returns false.
        assertFalse(cache.deleteItem(url));
    }

    @Test
    public void cacheFileIsSavedAndLoadedBack() throws Exception {
        selectNew("cache.txt");
        String url = downloadTrack();
        String path = cache.getPath(url);
        host.await(BROADCAST + "SAVED"); // the last download saves the changes
        controller.get().onStartCommand(start("SAVE_CACHE"), 0, ++startId);
        assertEquals("cache.txt", host.await(BROADCAST + "SAVED").getStringExtra(EXTRA + "FILENAME"));
        assertTrue(context.getFileStreamPath("cache.txt").exists());

        // a change made while a save runs is still unsaved once that save ends
        controller.get().onStartCommand(start("SAVE_CACHE"), 0, ++startId);
        // The short sleep lets that save start before the change below.
        Thread.sleep(5);
        cache.updateStatus(url, CacheItem.Status.READY);
        host.await(BROADCAST + "SAVED");
        // ONLY_IF_CHANGED still leads to SAVED here. This shows that the change made during the
        // previous save was kept as unsaved.
        controller.get().onStartCommand(start("SAVE_CACHE").putExtra(EXTRA + "ONLY_IF_CHANGED", true), 0, ++startId);
        assertEquals("cache.txt", host.await(BROADCAST + "SAVED").getStringExtra(EXTRA + "FILENAME"));

        controller.destroy();
        // Clearing the registered map makes the new instance start without the entry until it
        // reads cache.txt from disk.
        AudioCacheService.registerMap("cache.txt", null);
        controller = Robolectric.buildService(AudioCacheService.class).create();
        cache = controller.get();
        assertFalse(cache.isCached(url));
        cache.selectFile("cache.txt");
        assertEquals("cache.txt", host.await(BROADCAST + "LOADED").getStringExtra(EXTRA + "FILENAME"));
        assertTrue(cache.isCached(url));
        assertEquals(path, cache.getPath(url));

        AudioCacheService.registerMap("cache.txt", null);
        // The LOAD_CACHE action loads the same file through an intent and registers its map again.
        cache.onStartCommand(start("LOAD_CACHE").putExtra(EXTRA + "FILENAME", "cache.txt"), 0, ++startId);
        host.await(BROADCAST + "LOADED");
        assertTrue(cache.isCached(url));
        assertNotNull(AudioCacheService.getMap("cache.txt"));
    }

    @Test
    public void mergeAndDeleteTakesInAnotherCacheFile() throws Exception {
        selectNew("other.txt");
        String otherUrl = downloadTrack();
        host.await(BROADCAST + "SAVED");
        selectNew("cache.txt");
        host.await(BROADCAST + "SAVED"); // other.txt, saved on leaving it
        // Dropping other.txt from the registry means it is known only from its file.
        AudioCacheService.registerMap("other.txt", null);
        assertFalse(cache.isCached(otherUrl));

        // Merging loads other.txt, adds its entries to the map of cache.txt, then deletes
        // other.txt.
        cache.mergeAndDelete("other.txt");
        assertEquals("other.txt", host.await(BROADCAST + "LOADED").getStringExtra(EXTRA + "FILENAME"));
        assertTrue(cache.isCached(otherUrl));
        assertTrue(AudioCacheService.getMap("cache.txt").isAvailable(otherUrl));
        host.until("other.txt deleted", () -> !context.getFileStreamPath("other.txt").exists());
    }

    @Test
    public void downloadForAnotherCacheFileReachesItThroughTheUpdater() throws Exception {
        selectNew("a.txt");
        String url = url("/slow.mp3");
        assertTrue(cache.download(url));
        host.await("FileDownloader.broadcast.PROGRESS");
        // The switch to b.txt happens mid-download, yet the finished entry must still land in
        // a.txt.
        selectNew("b.txt");
        release.countDown();

        Intent downloaded = host.await(BROADCAST + "DOWNLOADED");
        String path = downloaded.getStringExtra(EXTRA + "TO_PATH");
        // Both halves were written: 400000 bytes.
        assertEquals(audio.length * 2L, new File(path).length());
        // The url is not cached in b.txt, the file now selected.
        assertFalse(cache.isCached(url));
        try (InputStream in = context.openFileInput("a.txt")) {
            // a.txt is read straight from disk to confirm that the entry was saved into it.
            AudioCacheMap saved = AudioCacheMap.read(in);
            assertTrue(saved.isAvailable(url));
            assertEquals(path, saved.getPath(url));
            assertEquals(CacheItem.Status.DOWNLOADED, saved.getStatus(url));
        }
    }
}
