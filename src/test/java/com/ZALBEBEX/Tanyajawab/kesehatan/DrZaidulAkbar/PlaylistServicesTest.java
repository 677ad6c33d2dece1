/*
 * Runs each screen's playlist manager service directly, one run per screen together with the
 * prefix that screen's action and extra strings use. startService builds the service with
 * Robolectric and finds its static playlist setter and getter by signature. It also registers a
 * local receiver that collects the five broadcast kinds into received. Each test puts a playlist
 * in place through the setter, passes one action intent to onHandleIntent and idles the main
 * looper so the broadcasts arrive. It then compares the broadcast names and statuses and reads the
 * result back through the getter. Feeds are fetched from a local HttpServer whose address goes
 * into the content_server preference first.
 */
package com.ZALBEBEX.Tanyajawab.kesehatan.DrZaidulAkbar;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.IntentService;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Looper;
import android.preference.PreferenceManager;
import android.support.v4.content.LocalBroadcastManager;

import com.sun.net.httpserver.HttpServer;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.ParameterizedRobolectricTestRunner;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;

import java.io.File;
import java.io.FileOutputStream;
import java.lang.reflect.Method;
import java.lang.reflect.Modifier;
import java.net.InetSocketAddress;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/**
 * Each playlist service, driven through the intents its screen sends: the action and extra
 * strings are built from the prefix the screen uses.
 */
@RunWith(ParameterizedRobolectricTestRunner.class)
public class PlaylistServicesTest {
    /**
     * Z is both the package that holds every manager class (startService prepends it to the class
     * name) and the action prefix of several screens; H and TA are the other screens' prefixes.
     */
    private static final String Z = "com.ZALBEBEX.Tanyajawab.kesehatan.DrZaidulAkbar.";
    private static final String H = "com.example.healthqa.";
    private static final String TA = "com.example.Tanyajawab.kesehatan.app.";

    /**
     * The name pattern "{0}" labels each run with the screen name.
     */
    @ParameterizedRobolectricTestRunner.Parameters(name = "{0}")
    public static List<Object[]> services() {
        return Arrays.asList(new Object[][] {
                {"Audio600619", Z}, {"Audio600629", "com.ACME.Tanyajawab.kesehatan.PakarSehat."},
                {"Audio600641", H}, {"Audio600649", Z}, {"Audio600673", Z}, {"Audio600820", Z},
                {"Audio602251", H}, {"Audio602290", Z}, {"Audio604089", Z}, {"Audio604236", TA},
                {"Audioplayer_1610595662_115ab2478b", Z}, {"Audioplayer_1610596805_3f00aabdd0", TA}});
    }

    private final String screen;
    private final String prefix;
    /**
     * The saved playlist's name, for example "Audio600619_playlist.json". It is sent as the
     * FILENAME extra and looked up under getFilesDir after an expansion.
     */
    private final String file;
    private final Application context = RuntimeEnvironment.getApplication();
    /**
     * Broadcasts delivered since the last handle call; handle empties it first.
     */
    private final List<Intent> received = new ArrayList<>();
    private IntentService service;
    /**
     * Found in startService by signature rather than by name: the static method taking one
     * Playlist, and the static method taking nothing and returning a Playlist. Each stays null
     * when no method matches.
     */
    private Method setPlaylist, getPlaylist;

    public PlaylistServicesTest(String screen, String prefix) {
        this.screen = screen;
        this.prefix = prefix;
        this.file = screen + "_playlist.json";
    }

    @Before
    public void startService() throws Exception {
        // The class name is built as Z + screen + "_PlaylistManager", for example
        // Audio600619_PlaylistManager. asSubclass throws ClassCastException if the class is not an
        // IntentService.
        Class<? extends IntentService> type = Class.forName(Z + screen + "_PlaylistManager")
                .asSubclass(IntentService.class);
        // Only onCreate runs here. Intents never reach the service's worker, because handle calls
        // onHandleIntent itself.
        service = Robolectric.buildIntentService(type).create().get();
        for (Method method : type.getDeclaredMethods()) {
            if (!Modifier.isStatic(method.getModifiers())) {
                continue;
            } else if (method.getParameterTypes().length == 1 && method.getParameterTypes()[0] == Playlist.class) {
                setPlaylist = method;
            } else if (method.getParameterTypes().length == 0 && method.getReturnType() == Playlist.class) {
                getPlaylist = method;
            }
        }
        IntentFilter filter = new IntentFilter();
        filter.addCategory(Intent.CATEGORY_DEFAULT);
        for (String name : new String[] {"PLAYLIST_LOADED", "PLAYLIST_NOT_LOADED", "PLAYLIST_EXPANDED",
                "PLAYLIST_SAVED", "ERROR"}) {
            // For example Z + "Audio600619.PlaylistManager.broadcast.PLAYLIST_LOADED";
            // broadcasts() later keeps only the part after the last dot.
            filter.addAction(prefix + screen + ".PlaylistManager.broadcast." + name);
        }
        LocalBroadcastManager.getInstance(context).registerReceiver(new BroadcastReceiver() {
            @Override
            public void onReceive(Context c, Intent intent) {
                received.add(intent);
            }
        }, filter);
    }

    private Intent intent(String action) {
        // The action carries the screen name, but the FILENAME extra key is the prefix alone
        // followed by "PlaylistManager.extra.FILENAME". The explicit component is the service's
        // own class.
        return new Intent(prefix + screen + ".PlaylistManager.action." + action, null, context, service.getClass())
                .putExtra(prefix + "PlaylistManager.extra.FILENAME", file);
    }

    private int array(String name) {
        // Resolves an array resource such as "Audio600619_track_files". getIdentifier returns 0
        // when no such array exists.
        return context.getResources().getIdentifier(screen + "_track_" + name, "array", context.getPackageName());
    }

    /** The screen hands over a playlist shell, then asks for its expansion and a save. */
    private void expand(Playlist shell) throws Exception {
        // Invoked with a null receiver because the method is static; passing null empties the
        // current playlist, as the expand-without-playlist test relies on.
        setPlaylist.invoke(null, shell);
        // SAVE_AFTER_EXPANDING is true, so a successful run reports PLAYLIST_EXPANDED and then
        // PLAYLIST_SAVED.
        handle(intent("EXPAND")
                .putExtra(prefix + "PlaylistManager.extra.FILES_RES_ID", array("files"))
                .putExtra(prefix + "PlaylistManager.extra.TITLES_RES_ID", array("titles"))
                .putExtra(prefix + "PlaylistManager.extra.DESCRIPTIONS_RES_ID", array("descriptions"))
                .putExtra(prefix + "PlaylistManager.extra.TRACK_TYPES_RES_ID", array("types"))
                .putExtra(prefix + "PlaylistManager.extra.SAVE_AFTER_EXPANDING", true));
    }

    private void handle(Intent intent) throws Exception {
        // Cleared first so that broadcasts() reports only what this intent caused.
        received.clear();
        // onHandleIntent is protected, so it is looked up on the concrete class and made
        // accessible. getDeclaredMethod throws NoSuchMethodException if that class does not
        // declare it itself.
        Method onHandleIntent = service.getClass().getDeclaredMethod("onHandleIntent", Intent.class);
        onHandleIntent.setAccessible(true);
        onHandleIntent.invoke(service, intent);
        // LocalBroadcastManager hands broadcasts out through the main looper, so the receiver sees
        // nothing until the looper is idled.
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** @return Each broadcast's name, with the status it carries */
    private List<String> broadcasts() {
        List<String> names = new ArrayList<>();
        for (Intent intent : received) {
            String status = intent.getStringExtra(prefix + "PlaylistManager.extra.STATUS");
            // For example, action "...broadcast.PLAYLIST_NOT_LOADED" with status "NOT_FOUND"
            // becomes "PLAYLIST_NOT_LOADED NOT_FOUND"; without a status only the name is kept.
            names.add(intent.getAction().substring(intent.getAction().lastIndexOf('.') + 1)
                    + (status == null ? "" : " " + status));
        }
        return names;
    }

    private static List<String> uris(Playlist playlist) {
        List<String> uris = new ArrayList<>();
        for (int i = 0; i < playlist.size(); i++) {
            uris.add(playlist.getItem(i).uri);
        }
        return uris;
    }

    /** Serves the files under {@code root} on the content server's port, as the stand-in server does. */
    private HttpServer startContentServer(String root) throws Exception {
        // Port 0 lets the system pick a free port, which getAddress then reports.
        HttpServer server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        // commit writes synchronously, so the service reads this address when it expands the
        // playlist.
        PreferenceManager.getDefaultSharedPreferences(context).edit().putString("content_server",
                "http://127.0.0.1:" + server.getAddress().getPort() + "/").commit();
        server.createContext("/", exchange -> {
            // The request path is appended to root, so with root "stubs/content" the path
            // "/feeds/podcast.xml" reads "stubs/content/feeds/podcast.xml".
            File served = new File(root + exchange.getRequestURI().getPath());
            byte[] body = served.isFile() ? Files.readAllBytes(served.toPath()) : new byte[0];
            // A missing file gets 404. A length of -1 tells the server there is no body, which
            // also happens for an empty file that exists.
            exchange.sendResponseHeaders(served.isFile() ? 200 : 404, body.length > 0 ? body.length : -1);
            exchange.getResponseBody().write(body);
            exchange.close();
        });
        server.start();
        return server;
    }

    private Playlist shell() {
        Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(context);
        expander.title = screen + "/playlist";
        expander.id = Z + screen;
        expander.expansionMode = Playlist.ExpansionMode.AUTOMATIC;
        // The shell has no items of its own; its AUTOMATIC expansion mode and id are what the
        // EXPAND action works from.
        return expander.build();
    }

    @Test
    public void expandSavesTheFeedsItemsAndLoadReadsThemBack() throws Exception {
        // The server is stopped as soon as expansion returns, so the LOAD that follows can only
        // succeed from the saved file.
        HttpServer server = startContentServer("stubs/content");
        try {
            expand(shell());
        } finally {
            server.stop(0);
        }
        assertEquals(Arrays.asList("PLAYLIST_EXPANDED", "PLAYLIST_SAVED"), broadcasts());
        assertTrue(new File(context.getFilesDir(), file).isFile());
        Playlist expanded = (Playlist) getPlaylist.invoke(null);
        String base = PreferenceManager.getDefaultSharedPreferences(context).getString("content_server", null);
        // The first two entries stay as the arrays give them, the remote ones get the server base,
        // and the feed's episodes follow in feed order.
        assertEquals(Arrays.asList("track1.ogg", "track2.ogg", base + "audio/remote.ogg", base + "stream/live",
                base + "audio/episode2.ogg", base + "audio/episode1.ogg"), uris(expanded));
        // Position 5 is the last entry, "Episode one", whose tags come from the feed.
        AudioItem episode = expanded.getItem(5);
        assertEquals(Arrays.asList("Episode one", "Studio Voice", "Weekly podcast", "2024"),
                Arrays.asList(episode.title, episode.artist, episode.album, episode.year));
        assertEquals(Arrays.asList("Studio Voice", "Health", base + "images/podcast.png"),
                Arrays.asList(expanded.author, expanded.category, expanded.artwork));

        // Clears the static playlist so that the following LOAD has to read the saved file.
        setPlaylist.invoke(null, (Playlist) null);
        handle(intent("LOAD"));
        assertEquals(Arrays.asList("PLAYLIST_LOADED"), broadcasts());
        Playlist loaded = (Playlist) getPlaylist.invoke(null);
        assertEquals(uris(expanded), uris(loaded));
        assertEquals("Studio Voice", loaded.getItem(5).artist);
        // The loaded playlist is handed to AudioService as the very same object.
        assertSame(loaded, AudioService.handedPlaylist);
    }

    @Test
    public void loadReportsAMissingFileAndAnOldOne() throws Exception {
        handle(intent("LOAD"));
        assertEquals(Arrays.asList("PLAYLIST_NOT_LOADED NOT_FOUND"), broadcasts());

        try (FileOutputStream out = context.openFileOutput(file, Context.MODE_PRIVATE)) {
            // 2 × 86400000 ms is two days, so the file's timestamp is 172800000 ms before now and
            // LOAD reports it as STALE.
            long twoDaysAgo = System.currentTimeMillis() - 2 * 86400000L;
            out.write(("{\"timestamp\":" + twoDaysAgo + ",\"playlist\":{\"items\":[]}}").getBytes("UTF-8"));
        }
        handle(intent("LOAD"));
        assertEquals(Arrays.asList("PLAYLIST_NOT_LOADED STALE"), broadcasts());
    }

    @Test
    public void expandWithoutACurrentPlaylistIsAnError() throws Exception {
        // A null shell empties the current playlist, so EXPAND has nothing to expand.
        expand(null);
        assertEquals(Arrays.asList("ERROR ERROR_EXPANDING"), broadcasts());
    }

    @Test
    public void aFeedThatCannotBeFetchedIsAnExpansionError() throws Exception {
        // Nothing exists under this root, so every request gets 404 and the feed cannot be read.
        HttpServer server = startContentServer("stubs/none");
        try {
            expand(shell());
        } finally {
            server.stop(0);
        }
        assertEquals(Arrays.asList("ERROR ERROR_EXPANDING"), broadcasts());
    }

    @Test
    public void cancelStopsTheServiceAndLaterLoadsAndExpansionsReportIt() throws Exception {
        // CANCEL goes through onStartCommand rather than handle, the path a real start takes, with
        // start id 1.
        service.onStartCommand(intent("CANCEL"), 0, 1);
        assertTrue(shadowOf(service).isStoppedBySelf());
        // After the cancel, both later actions only report an error whose status names the
        // cancelled action.
        handle(intent("LOAD"));
        assertEquals(Arrays.asList("ERROR CANCELLED_LOADING"), broadcasts());
        expand(shell());
        assertEquals(Arrays.asList("ERROR CANCELLED_EXPANDING"), broadcasts());
    }
}
