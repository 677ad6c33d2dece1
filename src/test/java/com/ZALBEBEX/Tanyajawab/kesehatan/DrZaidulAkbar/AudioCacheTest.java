/*
 * Tests AudioCacheService by sending it the intents the app uses, and hands each service intent
 * the program starts to its service through Robolectric, which only records startService calls. A
 * local HttpServer answers three paths, and answer writes the first half of each body, flushes,
 * and for /slow.mp3 blocks on the release latch before the rest, so a download can be caught
 * midway. Local broadcasts collect in a list that broadcast() searches. runUntil alternates
 * running started services and idling the main looper until a condition holds or 20 seconds pass.
 */
package com.ZALBEBEX.Tanyajawab.kesehatan.DrZaidulAkbar;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.PendingIntent;
import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Looper;
import android.support.v4.content.LocalBroadcastManager;

import com.sun.net.httpserver.HttpExchange;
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
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.Executors;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.function.BooleanSupplier;

/**
 * AudioCacheService's jobs through its intents, with the services it starts run as Android would
 * run them, against a file server on 127.0.0.1.
 */
@RunWith(RobolectricTestRunner.class)
public class AudioCacheTest {
    /**
     * H prefixes every action, extra and broadcast name, which the tests build as strings.
     */
    private static final String H="com.example.healthqa.";
    /**
     * The served body is 50000 zero bytes, so answer sends 25000 bytes, then the other 25000.
     */
    private static final byte[] AUDIO=new byte[50000];
    private final Application app=RuntimeEnvironment.getApplication();
    /**
     * Keyed by service class name so that every intent for one class reaches the same instance, as
     * start() explains.
     */
    private final Map<String, ServiceController<? extends Service>> services=new HashMap<>();
    /**
     * LocalBroadcastManager delivers on the main looper, so this list only grows while runUntil or
     * a test idles that looper.
     */
    private final List<Intent> broadcasts=new ArrayList<>();
    // /slow.mp3 sends half of its file, then waits for this
    private final CountDownLatch release=new CountDownLatch(1);
    /**
     * Counts only /track.mp3 requests, so a test can show that a cached or shared download made no
     * further request.
     */
    private final AtomicInteger requests=new AtomicInteger();
    private HttpServer server;
    private String base;

    @Before public void setUp() throws IOException {
        // Port 0 lets the system choose a free port; base is built from the port actually bound.
        server=HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        server.createContext("/track.mp3", exchange -> {
            requests.incrementAndGet();
            answer(exchange, "audio/mpeg", AUDIO, false);
        });
        server.createContext("/slow.mp3", exchange -> answer(exchange, "audio/mpeg", AUDIO, true));
        server.createContext("/page.html", exchange -> answer(exchange, "text/html; charset=utf-8",
                "<html></html>".getBytes(), false));
        // A cached pool gives each exchange its own thread, so a /slow.mp3 answer blocked on
        // release does not hold up other requests.
        server.setExecutor(Executors.newCachedThreadPool());
        server.start();
        base="http://127.0.0.1:"+server.getAddress().getPort();
        IntentFilter filter=new IntentFilter(H+"AudioCache.broadcast.SAVED");
        filter.addAction(H+"AudioCache.broadcast.DOWNLOADED");
        filter.addAction(H+"AudioCache.broadcast.ERROR");
        filter.addAction(H+"FileDownloader.broadcast.DOWNLOADED");
        // An intent's categories must all be in the filter for it to match, so adding
        // CATEGORY_DEFAULT also admits broadcasts that carry that category.
        filter.addCategory(Intent.CATEGORY_DEFAULT);
        LocalBroadcastManager.getInstance(app).registerReceiver(new BroadcastReceiver() {
            @Override public void onReceive(Context context, Intent intent) {
                broadcasts.add(intent);
            }
        }, filter);
    }

    @After public void tearDown() {
        // The latch is released before stop(0), which waits for no exchange, so no handler thread
        // stays blocked on release after the test.
        release.countDown();
        server.stop(0);
    }

    /**
     * The full length goes in the headers, while the first half is written and flushed at once.
     * The client therefore has bytes to save, which cancelledDownloadLeavesNoFile waits for,
     * before a slow answer stops at the latch.
     */
    private void answer(HttpExchange exchange, String type, byte[] body, boolean slow) throws IOException {
        exchange.getResponseHeaders().set("Content-Type", type);
        exchange.sendResponseHeaders(200, body.length);
        OutputStream out=exchange.getResponseBody();
        out.write(body, 0, body.length/2);
        out.flush();
        try {
            if (slow) release.await();
        } catch (InterruptedException e) {
            // An interrupt while waiting is rethrown as an IOException, the only checked exception
            // the handler may throw.
            throw new IOException(e);
        }
        out.write(body, body.length/2, body.length-body.length/2);
        out.close();
    }

    // Hands the intent to its service, made once per class, as Android does.
    private Service start(Intent intent) throws Exception {
        // The class comes from the intent's component. The controller is created once, and each
        // intent then goes through startCommand with flags 0 and start id 1.
        String name=intent.getComponent().getClassName();
        if (!services.containsKey(name)) {
            services.put(name, Robolectric.buildService(Class.forName(name).asSubclass(Service.class)).create());
        }
        return services.get(name).withIntent(intent).startCommand(0, 1).get();
    }

    // Runs the services the program starts and the main looper until done holds.
    private void runUntil(BooleanSupplier done) throws Exception {
        // Each pass first runs every service start recorded since the last pass, then idles the
        // main looper, then sleeps 5 ms so the download threads can progress. The closing assert
        // fails the test if the 20 second limit ran out first.
        for (long end=System.currentTimeMillis()+20000; !done.getAsBoolean() && System.currentTimeMillis()<end; ) {
            for (Intent next; (next=shadowOf(app).getNextStartedService())!=null; ) start(next);
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(5);
        }
        assertTrue(done.getAsBoolean());
    }

    /**
     * Returns the first collected AudioCache broadcast with that action whose string extra equals
     * value, or null when there is none yet.
     */
    private Intent broadcast(String action, String extra, String value) {
        for (Intent intent : broadcasts) {
            if (intent.getAction().equals(H+"AudioCache.broadcast."+action) &&
                    value.equals(intent.getStringExtra(H+"extra."+extra))) return intent;
        }
        return null;
    }

    /**
     * The AUTOPLAY flag is true exactly when a PendingIntent is given, and that intent travels in
     * AUTOPLAY_INTENT.
     */
    private AudioCacheService startDownload(String uri, PendingIntent autoplay) throws Exception {
        return (AudioCacheService) start(new Intent(H+"AudioCache.action.DOWNLOAD", null, app, AudioCacheService.class)
                .putExtra(H+"extra.FROM_URI", uri)
                .putExtra(H+"extra.AUTOPLAY", autoplay!=null)
                .putExtra(H+"extra.AUTOPLAY_INTENT", autoplay));
    }

    private AudioCacheService download(String uri) throws Exception {
        AudioCacheService service=startDownload(uri, null);
        // The wait ends on the item's state, not on a broadcast.
        runUntil(() -> service.getCacheItem(uri).state==CacheItem.CacheState.DOWNLOADED);
        return service;
    }

    private void loadCache(String filename) throws Exception {
        // Null is registered under the name first, so the wait below ends only once the LOAD_CACHE
        // job has stored a map for it.
        AudioCacheService.registerCacheMap(filename, null);
        start(new Intent(H+"AudioCache.action.LOAD_CACHE", null, app, AudioCacheService.class)
                .putExtra(H+"extra.FILENAME", filename));
        runUntil(() -> AudioCacheService.getCacheMap(filename)!=null);
    }

    @Test public void downloadCachesTheFileAndSendsTheAutoplayIntent() throws Exception {
        String uri=base+"/track.mp3";
        PendingIntent play=PendingIntent.getActivity(app, 0, new Intent(app, MainActivity.class), 0);
        AudioCacheService service=startDownload(uri, play);
        runUntil(() -> service.getCacheItem(uri).state==CacheItem.CacheState.DOWNLOADED);
        CacheItem item=service.getCacheItem(uri);
        assertTrue(item.available);
        assertTrue(item.path.startsWith(service.getCacheDirectory()));
        assertArrayEquals(AUDIO, Files.readAllBytes(new File(item.path).toPath()));
        // Sending the autoplay PendingIntent is recorded by Robolectric as a started activity,
        // read here.
        assertEquals(MainActivity.class.getName(),
                shadowOf(app).getNextStartedActivity().getComponent().getClassName());
        // A file already cached is not fetched again and leaves no download notification
        assertTrue(service.downloadFile(uri));
        assertEquals(1, requests.get());
        // After the second downloadFile call the service has left the foreground.
        assertTrue(shadowOf(service).isForegroundStopped());
    }

    // The screen's sync task, on a thread of its own, and the row menu's DOWNLOAD intent ask for one
    // uri at once: one download, a full file and one result, each time.
    @Test public void twoRequestsForOneUriMakeOneDownload() throws Exception {
        // A START intent creates the service without giving it a download.
        AudioCacheService service=(AudioCacheService) start(
                new Intent(H+"AudioCache.action.START", null, app, AudioCacheService.class));
        for (int i=1; i<=10; i++) {
            // A fresh query string each round makes a new uri, so requests should equal the round
            // number when each uri is fetched once.
            String uri=base+"/track.mp3?"+i;
            // The thread waits on go, which is released just before startDownload, so its
            // downloadFile call and the DOWNLOAD intent run as close together as the test can make
            // them.
            CountDownLatch go=new CountDownLatch(1);
            Thread sync=new Thread(() -> {
                try {
                    go.await();
                } catch (InterruptedException e) {
                    throw new AssertionError(e);
                }
                service.downloadFile(uri);
            });
            sync.start();
            go.countDown();
            startDownload(uri, null);
            sync.join();
            runUntil(() -> broadcast("DOWNLOADED", "FROM_URI", uri)!=null);
            assertArrayEquals(AUDIO, Files.readAllBytes(new File(service.getItemPath(uri)).toPath()));
            assertEquals(i, requests.get());
        }
        // One FileDownloader DOWNLOADED broadcast per uri over the ten rounds.
        assertEquals(10, broadcasts.stream().filter(b -> b.getAction().equals(H+"FileDownloader.broadcast.DOWNLOADED")).count());
    }

    @Test public void deleteRemovesTheCachedFile() throws Exception {
        String uri=base+"/track.mp3";
        AudioCacheService service=download(uri);
        File file=new File(service.getItemPath(uri));
        start(new Intent(H+"AudioCache.action.DELETE", null, app, AudioCacheService.class)
                .putExtra(H+"extra.FROM_URI", uri));
        // The wait covers both the file on disk and the service's record of it.
        runUntil(() -> !file.exists() && !service.isItemCached(uri));
    }

    @Test public void savedCacheLoadsIntoANewService() throws Exception {
        String uri=base+"/track.mp3", filename="saved_cache.dat";
        String path=download(uri).getItemPath(uri);
        start(new Intent(H+"AudioCache.action.SAVE_CACHE", null, app, AudioCacheService.class)
                .putExtra(H+"extra.FILENAME", filename));
        runUntil(() -> broadcast("SAVED", "FILENAME", filename)!=null);
        // Every controller is destroyed and the map cleared, so loadCache below builds a new
        // AudioCacheService instance.
        for (ServiceController<? extends Service> controller : services.values()) controller.destroy();
        services.clear();
        loadCache(filename);
        AudioCacheService service=(AudioCacheService) services.get(AudioCacheService.class.getName()).get();
        // The new service is pointed at the loaded file before its item is read, and the saved
        // path must come back unchanged.
        service.setCacheFile(filename);
        CacheItem item=service.getCacheItem(uri);
        assertTrue(item.available);
        assertEquals(CacheItem.CacheState.DOWNLOADED, item.state);
        assertEquals(path, item.path);
    }

    @Test public void notFoundAndWebPageEndInError() throws Exception {
        for (String uri : new String[] {base+"/missing.mp3", base+"/page.html"}) {
            AudioCacheService service=startDownload(uri, null);
            runUntil(() -> broadcast("ERROR", "FILE", uri)!=null);
            assertTrue(broadcast("ERROR", "FILE", uri).getStringExtra(H+"extra.ERROR_MESSAGE").length()>0);
            assertEquals(CacheItem.CacheState.ERROR, service.getCacheItem(uri).state);
            assertFalse(service.isItemCached(uri));
            assertFalse(new File(service.getItemPath(uri)).exists());
        }
    }

    @Test public void cancelledDownloadLeavesNoFile() throws Exception {
        String uri=base+"/slow.mp3";
        AudioCacheService service=startDownload(uri, null);
        File file=new File(service.getItemPath(uri));
        // Waits until the first flushed half is on disk, so the cancel comes mid-download.
        runUntil(() -> file.length()>0);
        service.cancelDownload(uri);
        // cancelDownload leaves a service start, handed to its service here. Only then is the
        // server released so the transfer can finish its read and see the cancel.
        start(shadowOf(app).getNextStartedService());
        release.countDown();
        runUntil(() -> service.getCacheItem(uri).state==CacheItem.CacheState.CANCELLED);
        assertFalse(file.exists());
    }

    // A download that ends after the service moved on to another cache file is recorded in its own.
    @Test public void downloadForAnEarlierCacheFileIsRecordedInThatFile() throws Exception {
        String uri=base+"/slow.mp3";
        AudioCacheService service=(AudioCacheService) start(
                new Intent(H+"AudioCache.action.START", null, app, AudioCacheService.class));
        // The first cache file is chosen before the download starts, and the switch to the second
        // comes only once the item is DOWNLOADING.
        service.setCacheFile("first_cache.dat");
        startDownload(uri, null);
        runUntil(() -> service.getCacheItem(uri).state==CacheItem.CacheState.DOWNLOADING);
        service.setCacheFile("second_cache.dat");
        // Switching files saves the first one, and that save is awaited before the download is
        // allowed to finish.
        runUntil(() -> broadcast("SAVED", "FILENAME", "first_cache.dat")!=null);
        release.countDown();
        runUntil(() -> broadcast("DOWNLOADED", "FROM_URI", uri)!=null);
        // Reading first_cache.dat back shows the finished download was written into it, not into
        // second_cache.dat.
        loadCache("first_cache.dat");
        CacheItem item=AudioCacheService.getCacheMap("first_cache.dat").getItem(uri);
        assertTrue(item.available);
        assertEquals(CacheItem.CacheState.DOWNLOADED, item.state);
        assertTrue(new File(item.path).exists());
    }

    // A full map drops its oldest item and deletes that item's file.
    @Test public void fullMapDeletesTheOldestCachedFile() throws Exception {
        File old=File.createTempFile("old", ".mp3");
        List<String> deleted=new ArrayList<>();
        // A map of capacity 1 whose callback records each uri whose file was removed.
        AudioCacheMap map=new AudioCacheMap(1, (uri, path, success) -> { if (success) deleted.add(uri); });
        map.setItemPath("old", old.getPath());
        map.setItemCached("old", true);
        // Adding a second uri overflows the map, so "old" is the item dropped. runUntil waits
        // because the deletion is reported through the callback.
        map.setItemStatus("new", CacheItem.CacheState.QUEUED);
        runUntil(() -> deleted.contains("old"));
        assertFalse(old.exists());
        assertFalse(map.isItemKnown("old"));
    }
}
