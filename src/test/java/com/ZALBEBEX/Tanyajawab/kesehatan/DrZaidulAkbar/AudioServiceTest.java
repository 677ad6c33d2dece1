/*
 * Drives AudioService by calling onStartCommand directly, then advancing the main looper by a
 * given number of milliseconds. Robolectric's ShadowMediaPlayer stands in for playback of two
 * registered 1000 ms tracks. Each broadcast is reduced to a short string, and send returns and
 * clears the collected list. That way every assertion sees only the broadcasts caused by one step,
 * in order.
 */
package com.ZALBEBEX.Tanyajawab.kesehatan.DrZaidulAkbar;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.Notification;
import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.media.MediaPlayer;
import android.os.Looper;
import android.preference.PreferenceManager;
import android.support.v4.content.LocalBroadcastManager;

import contentserver.ContentServer;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.util.DataSource;

import java.io.File;
import java.io.IOException;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/**
 * AudioService driven by the intents the screens send, over a playlist of two remote tracks
 * registered with Robolectric's MediaPlayer. Each broadcast is read as the screens read it.
 */
@RunWith(RobolectricTestRunner.class)
public class AudioServiceTest {
    /**
     * Z prefixes the service's actions, extras and broadcast names.
     */
    private static final String Z = "com.ZALBEBEX.Tanyajawab.kesehatan.DrZaidulAkbar.";
    private static final String ONE = "http://127.0.0.1/one.ogg", TWO = "http://127.0.0.1/two.ogg";
    /**
     * The playlist id is the class name of a screen, which the notification test expects to be
     * reopened.
     */
    private static final String SCREEN = Z + "Audio600673";

    private final Application context = RuntimeEnvironment.getApplication();
    private final List<String> received = new ArrayList<>();
    private final List<MediaPlayer> players = new ArrayList<>();
    private AudioService service;
    private Playlist playlist;

    @Before
    public void setUp() {
        // Each track gets a 1000 ms duration and a preparation delay of 0, so preparation
        // completes without waiting.
        register(ONE, 0);
        register(TWO, 0);
        // Every player the service creates is collected, and its shadow asserts on any call made
        // in a state the player does not allow, so a wrong call order fails the test.
        ShadowMediaPlayer.setCreateListener((player, shadow) -> {
            shadow.setInvalidStateBehavior(ShadowMediaPlayer.InvalidStateBehavior.ASSERT);
            players.add(player);
        });
        IntentFilter filter = new IntentFilter();
        filter.addCategory(Intent.CATEGORY_DEFAULT);
        for (String name : new String[] {"STATE_CHANGED", "POSITION_CHANGED", "NOW_PLAYING_TEXT_CHANGED",
                "TRACK_CHANGED", "ERROR"}) {
            filter.addAction(Z + "broadcast." + name);
        }
        LocalBroadcastManager.getInstance(context).registerReceiver(new BroadcastReceiver() {
            @Override
            public void onReceive(Context c, Intent intent) {
                received.add(describe(intent));
            }
        }, filter);
        playlist = playlist(SCREEN);
        service = Robolectric.buildService(AudioService.class).create().get();
    }

    private static void register(String uri, int preparationDelay) {
        ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(uri),
                new ShadowMediaPlayer.MediaInfo(1000, preparationDelay));
    }

    private static Playlist playlist(String id) {
        return new Playlist.PlaylistExpander(id, "Audio600673/playlist_7").addTracks(new String[] {ONE, TWO},
                new String[] {"One", "Two"}, new String[] {"", ""}, new String[] {"REMOTE", "REMOTE"}).build();
    }

    /** A broadcast as the screens parse it: its name and the extra they read. */
    private static String describe(Intent intent) {
        // The broadcast's action without its prefix. STATE_CHANGED goes through
        // PlaybackState.valueOf, so a state string that names no constant fails the test, and a
        // valid one comes back as its constant name, such as Playing.
        String name = intent.getAction().substring((Z + "broadcast.").length());
        switch (name) {
            case "STATE_CHANGED":
                return AudioService.PlaybackState.valueOf(intent.getStringExtra(Z + "extra.STATE")).name();
            case "POSITION_CHANGED":
                return "position " + intent.getIntExtra(Z + "extra.SEEK_POSITION", 0);
            case "NOW_PLAYING_TEXT_CHANGED":
                return "text " + intent.getStringExtra(Z + "extra.NOW_PLAYING_TEXT");
            case "ERROR":
                return "error " + intent.getStringExtra(Z + "extra.ERROR_MESSAGE");
            default:
                return name;
        }
    }

    /**
     * Sends the intent, lets the player run for {@code millis} ms and returns the broadcasts
     * received since the last call.
     */
    private List<String> send(Intent intent, long millis) {
        if (intent != null) {
            service.onStartCommand(intent, 0, 1);
        }
        // idleFor runs every task due within that many milliseconds, so 1000 ms is enough for a
        // registered track to reach its end.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(millis));
        List<String> result = new ArrayList<>(received);
        received.clear();
        return result;
    }

    /**
     * A play intent for one playlist index, with PLAYER_TYPE 0.
     */
    private Intent play(int index) {
        return new Intent(service.getPlayAction(), null, context, AudioService.class)
                .putExtra(Z + "extra.TRACK_INDEX", index).putExtra(Z + "extra.PLAYER_TYPE", 0);
    }

    private Intent action(String action) {
        return new Intent(action, null, context, AudioService.class);
    }

    @Test
    public void playsPausesResumesSeeksAndStops() {
        service.setPlaylist(playlist);
        // Start position 0 and auto-start off mean nothing is broadcast until the first play
        // intent.
        service.startPosition = 0;
        service.setAutoStart(false);
        assertEquals(Arrays.asList(), send(null, 0));

        // Preparation completes within the same idle, so a single send yields the whole sequence
        // from TRACK_CHANGED to Playing.
        assertEquals(Arrays.asList("TRACK_CHANGED", "Preparing", "text One", "Playing"), send(play(0), 0));
        assertTrue(service.isPlaying() && service.isPrepared() && service.isStreaming());
        assertEquals(1000, service.getDuration());
        assertSame(playlist.getItem(0), service.getCurrentItem());

        assertEquals(Arrays.asList("Paused"), send(action(service.getPauseAction()), 0));
        assertTrue(service.isPaused());
        assertEquals(Arrays.asList("Playing"), send(play(0), 0));

        service.seekTo(600);
        assertEquals(Arrays.asList("position 600"), send(null, 0));
        // The player's clock may have moved on a little since the seek
        assertTrue(service.getCurrentPosition() >= 600 && service.getCurrentPosition() < 1000);

        assertEquals(Arrays.asList("Stopped"), send(action(service.getStopAction()), 0));
        assertTrue(service.isStopped());
        // Once stopped, duration and position both read -1.
        assertEquals(-1, service.getDuration());
        assertEquals(-1, service.getCurrentPosition());
    }

    @Test
    public void nextAndPreviousChangeTheTrack() {
        service.setPlaylist(playlist);
        send(play(0), 0);
        assertEquals(Arrays.asList("TRACK_CHANGED", "Preparing", "text Two", "Playing"),
                send(action(service.getNextAction()), 0));
        // Next moves from index 0 to 1, and previous moves back to 0.
        assertEquals(1, playlist.getCurrentIndex());
        assertEquals(Arrays.asList("TRACK_CHANGED", "Preparing", "text One", "Playing"),
                send(action(service.getPrevAction()), 0));
        assertEquals(0, playlist.getCurrentIndex());
        // At the first track with repeat off there is nothing before it
        assertEquals(Arrays.asList(), send(action(service.getPrevAction()), 0));
    }

    @Test
    public void endOfTrackFollowsTheRepeatMode() {
        service.setPlaylist(playlist);
        service.setRepeatMode(Playlist.RepeatMode.OFF);
        send(play(0), 0);
        // With repeat OFF, the first 1000 ms ends track One and Two starts. The next 1000 ms ends
        // Two, the last track, and playback stops.
        assertEquals(Arrays.asList("TRACK_CHANGED", "Preparing", "text Two", "Playing"), send(null, 1000));
        assertEquals(Arrays.asList("Stopped"), send(null, 1000));

        service.setRepeatMode(Playlist.RepeatMode.ONE_TRACK);
        send(play(1), 0);
        // ONE_TRACK replays Two when it ends.
        assertEquals(Arrays.asList("TRACK_CHANGED", "Preparing", "text Two", "Playing"), send(null, 1000));

        service.setRepeatMode(Playlist.RepeatMode.ALL_TRACKS);
        // ALL_TRACKS wraps from the last track to the first.
        assertEquals(Arrays.asList("TRACK_CHANGED", "Preparing", "text One", "Playing"), send(null, 1000));
        assertEquals(Playlist.RepeatMode.ALL_TRACKS, service.getRepeatMode());
    }

    @Test
    public void aTrackThatFailsBroadcastsError() {
        // The exception is thrown when ONE is set as the data source, so the failure is immediate.
        // Stopped and the error follow TRACK_CHANGED within a single send.
        ShadowMediaPlayer.addException(DataSource.toDataSource(ONE), new IOException("not found"));
        // A delay of -1 keeps the fake player from finishing preparation by itself, so the error
        // listener can be fired while it is still preparing.
        register(TWO, -1);
        service.setPlaylist(playlist);
        assertEquals(Arrays.asList("TRACK_CHANGED", "Preparing", "text One", "Stopped", "error Unable to play One"),
                send(play(0), 0));

        // Preparing fails later, as a stream that cannot be reached does
        send(play(1), 0);
        // The latest player created is the one playing Two.
        shadowOf(players.get(players.size() - 1)).invokeErrorListener(MediaPlayer.MEDIA_ERROR_UNKNOWN,
                MediaPlayer.MEDIA_ERROR_IO);
        assertEquals(Arrays.asList("Stopped", "error Unable to play Two"), send(null, 0));
        assertTrue(service.isStopped());
    }

    @Test
    public void theNotificationReopensThePlayingScreen() {
        service.setPlaylist(playlist);
        send(play(1), 0);
        Notification notification = shadowOf(service).getLastForegroundNotification();
        // The notification's content intent is read back through its shadow to get the screen it
        // opens.
        Intent screen = shadowOf(notification.contentIntent).getSavedIntent();
        assertEquals(SCREEN, screen.getComponent().getClassName());
        assertTrue(screen.getBooleanExtra("fromNotification", false));
    }

    /** A download-and-play request: the service loads the screen's saved playlist, then plays. */
    @Test
    public void playsATrackOfAPlaylistItLoads() throws Exception {
        // The playlist is saved under the file name the load intent names. The play intent then
        // carries the playlist id, the manager's action prefix and a PendingIntent that starts
        // that load.
        new Playlist.PlaylistLoader(playlist).save(context, "Audio600673_playlist.json");
        Intent load = Audio600673_PlaylistManager.createLoadIntent(context, "Audio600673_playlist.json");
        send(play(1).putExtra(Z + "extra.PLAYLIST_ID", SCREEN)
                .putExtra(Z + "extra.PLAYLIST_MANAGER_PREFIX", Audio600673_PlaylistManager.getActionPrefix())
                .putExtra(Z + "extra.PLAYLIST_LOAD_INTENT", PendingIntent.getService(context, 1, load, 0)), 0);

        // Sending the PendingIntent is recorded as a started service, whose action must match the
        // load intent's.
        Intent started = shadowOf(context).getNextStartedService();
        assertEquals(load.getAction(), started.getAction());
        // The worker thread runs the load, then the screen's refresh (an expansion of a shell of
        // the playlist), before PLAYLIST_LOADED reaches the main thread
        Audio600673_PlaylistManager manager = Robolectric.buildIntentService(Audio600673_PlaylistManager.class,
                started).create().get();
        manager.onHandleIntent(started);
        // The content server is set up only before EXPAND, the step that reads the screen's track
        // arrays.
        ContentServer server = new ContentServer(new File("stubs/content"), 0);
        PreferenceManager.getDefaultSharedPreferences(context).edit()
                .putString("content_server", "http://127.0.0.1:" + server.getPort() + "/").commit();
        // A playlist with no tracks, under SCREEN's id, for the EXPAND intent to fill from the
        // four resource arrays.
        Audio600673_PlaylistManager.setCurrentPlaylist(new Playlist.PlaylistExpander(SCREEN, "Audio600673/playlist_7").build());
        manager.onHandleIntent(new Intent(Audio600673_PlaylistManager.getActionPrefix() + "action.EXPAND")
                .putExtra(Z + "PlaylistManager.extra.FILES_RES_ID", R.array.Audio600673_track_files)
                .putExtra(Z + "PlaylistManager.extra.TITLES_RES_ID", R.array.Audio600673_track_titles)
                .putExtra(Z + "PlaylistManager.extra.DESCRIPTIONS_RES_ID", R.array.Audio600673_track_descriptions)
                .putExtra(Z + "PlaylistManager.extra.TRACK_TYPES_RES_ID", R.array.Audio600673_track_types));
        server.stop();
        // Idling the main looper delivers the result to the service, which then plays index 1,
        // Two, from the loaded playlist.
        assertEquals(Arrays.asList("TRACK_CHANGED", "Preparing", "text Two", "Playing"), send(null, 0));
        assertEquals(SCREEN, service.getPlaylist().id);
    }
}
