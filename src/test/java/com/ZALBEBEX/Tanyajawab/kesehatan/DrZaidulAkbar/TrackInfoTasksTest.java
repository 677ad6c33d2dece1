/*
 * Tests PlaylistFetcher and the two metadata tasks by running each AsyncTask's background work on
 * a single-thread executor and its result step on the idled main looper. stream starts a local
 * HTTP server whose handler reads the status and page fields of the test. The asked and answer
 * latches let a test act while a request is still waiting on the server. listener logs each call
 * into calls and keeps the last result, and callback collects TrackInfo values in the order they
 * arrive. finishBackgroundWork is the sync point each test reaches before its assertions.
 */
package com.ZALBEBEX.Tanyajawab.kesehatan.DrZaidulAkbar;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.res.AssetFileDescriptor;
import android.media.MediaMetadataRetriever;
import android.os.Looper;
import android.os.ParcelFileDescriptor;

import com.sun.net.httpserver.HttpServer;

import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowMediaMetadataRetriever;
import org.robolectric.shadows.ShadowPausedAsyncTask;
import org.robolectric.shadows.util.DataSource;

import java.io.File;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.ServerSocket;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.TimeUnit;

@RunWith(RobolectricTestRunner.class)
public class TrackInfoTasksTest {
    /**
     * Holds the empty file for the metadata test and removes it after each test.
     */
    @Rule
    public TemporaryFolder folder = new TemporaryFolder();

    // The tasks run here, one at a time, so that a task queued after them shows they are done.
    private final ExecutorService background = Executors.newSingleThreadExecutor();
    private HttpServer server;
    /**
     * Volatile because the server's handler thread reads these fields while the test thread sets
     * them.
     */
    private volatile int status = 200;
    private volatile String page;
    /**
     * asked opens once the handler is reached; answer starts at 0 so the handler never waits,
     * unless a test swaps in a latch of 1.
     */
    private volatile CountDownLatch asked = new CountDownLatch(1), answer = new CountDownLatch(0);

    // What the status fetch hands its listener, in order.
    private final List<String> calls = new ArrayList<>();
    private DownloadResult result;
    /**
     * Errors are logged as "url code" in the same list as completions, so a single comparison
     * checks their order.
     */
    private final Downloader.DownloadListener listener = new Downloader.DownloadListener() {
        @Override
        public void onDownloadComplete(DownloadResult downloadResult) {
            calls.add("complete");
            result = downloadResult;
        }

        @Override
        public void onDownloadError(String url, int code) {
            calls.add(url + " " + code);
        }
    };

    private final List<TrackInfo> tags = new ArrayList<>();
    private final TrackInfoCallback callback = new TrackInfoCallback() {
        @Override
        public void onTrackInfo(TrackInfo trackInfo) {
            tags.add(trackInfo);
        }
    };

    @Before
    public void setUp() {
        // Robolectric's paused AsyncTask runs doInBackground on this executor instead of its own.
        ShadowPausedAsyncTask.overrideExecutor(background);
    }

    @After
    public void tearDown() {
        // The server is set only when a test called stream.
        if (server != null)
            server.stop(0);
        // shutdownNow also interrupts a task still blocked in the background.
        background.shutdownNow();
    }

    /** A live stream on a server of its own whose /7.html answers with status and page. */
    private String stream() throws Exception {
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        // The fetcher is given ".../stream" but only /7.html answers, so a test passes only if the
        // fetcher asks for that page on the same host and port.
        server.createContext("/7.html", exchange -> {
            asked.countDown();
            try {
                answer.await();
            } catch (InterruptedException e) {
                Thread.currentThread().interrupt();
            }
            // The page is read when the request comes in, so a test can change it between fetches.
            byte[] body = page.getBytes("UTF-8");
            exchange.sendResponseHeaders(status, body.length);
            try (OutputStream out = exchange.getResponseBody()) {
                out.write(body);
            }
        });
        server.start();
        return "http://127.0.0.1:" + server.getAddress().getPort() + "/stream";
    }

    private void finishBackgroundWork() throws Exception {
        // The empty task runs only after every task queued before it on the single thread; the
        // idle then runs the results they posted to the main looper.
        background.submit(() -> { }).get(10, TimeUnit.SECONDS);
        shadowOf(Looper.getMainLooper()).idle();
    }

    private List<String> fetchStatus(String url) throws Exception {
        // Clearing first makes the returned list hold only this fetch's calls.
        calls.clear();
        new PlaylistFetcher(listener).execute(url);
        finishBackgroundWork();
        return calls;
    }

    @Test
    public void aStatusPageGivesItsFigures() throws Exception {
        // The title keeps its comma, so only the first six fields may be split off as numbers.
        page = "<html><body>3,1,9,100,2,128,Talk, then music</body></html>";
        assertEquals(Arrays.asList("complete"), fetchStatus(stream()));
        assertEquals(Arrays.asList(3, 1, 9, 100, 2, 128), Arrays.asList(result.currentListeners,
                result.status, result.peakListeners, result.maxListeners, result.uniqueListeners,
                result.bitrate));
        assertEquals("Talk, then music", result.getSongTitle());
    }

    // -1 and -3 tell the screens not to ask again; a server that can't be reached may be retried.
    @Test
    public void aBadStatusPageHandsBackTheUrl() throws Exception {
        String url = stream();
        status = 404;
        page = "not here";
        // A 404 reports -1 and then still completes, with the shared DownloadResult.empty()
        // instance.
        assertEquals(Arrays.asList(url + " -1", "complete"), fetchStatus(url));
        assertSame(DownloadResult.empty(), result);
        status = 200;
        // A page without the six figures reports -3, and so does the next page, whose third field
        // is "x".
        page = "<html><body>offline</body></html>";
        assertEquals(Arrays.asList(url + " -3", "complete"), fetchStatus(url));
        page = "1,1,x,100,1,128,Song";
        assertEquals(Arrays.asList(url + " -3", "complete"), fetchStatus(url));
        // Binding and then closing yields a port nothing listens on, which reports -2.
        ServerSocket socket = new ServerSocket(0, 0, InetAddress.getByName("127.0.0.1"));
        String closed = "http://127.0.0.1:" + socket.getLocalPort() + "/stream";
        socket.close();
        assertEquals(Arrays.asList(closed + " -2", "complete"), fetchStatus(closed));
        assertSame(DownloadResult.empty(), result);
    }

    @Test
    public void aCancelledFetchDeliversNothing() throws Exception {
        page = "3,1,9,100,2,128,Song";
        answer = new CountDownLatch(1);
        PlaylistFetcher fetcher = new PlaylistFetcher(listener);
        fetcher.execute(stream());
        // Waiting until the handler is reached puts the cancel in the middle of the request.
        assertTrue(asked.await(10, TimeUnit.SECONDS));
        fetcher.cancel(true);
        // Releasing the handler lets the request finish after the cancel.
        answer.countDown();
        finishBackgroundWork();
        // Neither listener method may be called for a cancelled fetch.
        assertEquals(0, calls.size());
    }

    @Test
    public void tagsReachTheCallback() throws Exception {
        File file = folder.newFile("a.mp3");
        AssetFileDescriptor asset = new AssetFileDescriptor(
                ParcelFileDescriptor.open(file, ParcelFileDescriptor.MODE_READ_ONLY), 0, 10);
        // The DataSource is built from the same descriptor, offset and length as the asset, so the
        // shadow retriever finds these entries when the task reads it.
        DataSource source = DataSource.toDataSource(asset.getFileDescriptor(), 0, 10);
        ShadowMediaMetadataRetriever.addMetadata(source, MediaMetadataRetriever.METADATA_KEY_ARTIST, "Artist");
        ShadowMediaMetadataRetriever.addMetadata(source, MediaMetadataRetriever.METADATA_KEY_ALBUM, "Album");
        ShadowMediaMetadataRetriever.addMetadata(source, MediaMetadataRetriever.METADATA_KEY_YEAR, "2020");
        ShadowMediaMetadataRetriever.addMetadata(source, MediaMetadataRetriever.METADATA_KEY_GENRE, "Talk");
        // The shadow answers by URL string alone, so nothing has to listen on this port.
        String remote = "http://127.0.0.1:8765/b.mp3";
        ShadowMediaMetadataRetriever.addMetadata(remote, MediaMetadataRetriever.METADATA_KEY_ARTIST, "Remote");
        String unreadable = "http://127.0.0.1:8765/c.mp3";
        // Setting this source on the retriever throws, which the task must report as a null
        // TrackInfo.
        ShadowMediaMetadataRetriever.addException(DataSource.toDataSource(unreadable),
                new IllegalArgumentException());

        // On the single background thread the three tasks run in this order, so tags holds their
        // results at indexes 0, 1 and 2.
        new AssetMetadataTask(callback).execute(asset);
        new HttpMetadataTask(callback).execute(remote);
        new HttpMetadataTask(callback).execute(unreadable);
        finishBackgroundWork();

        TrackInfo info = tags.get(0);
        assertEquals(Arrays.asList("Artist", "Album", "2020", "Talk"),
                Arrays.asList(info.artist, info.album, info.year, info.genre));
        assertEquals("Remote", tags.get(1).artist);
        assertNull(tags.get(2));
    }
}
