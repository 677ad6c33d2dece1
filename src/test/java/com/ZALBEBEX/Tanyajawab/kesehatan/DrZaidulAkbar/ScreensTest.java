/*
 * Drives each audio screen activity, one run per class, through its rows, menus and dialogs, and
 * checks playback, playlist, track info, ringtone, sharing and download behaviour. setUp copies
 * the content directory into a temporary folder, serves it with a ContentServer on a free port and
 * stores that address as the content_server preference. It then creates a ServiceHost whose audio
 * is the AudioService, and tearDown undoes each of these steps. settle runs whatever the host has
 * queued and registers the playlist's tracks with Robolectric's MediaPlayer and
 * MediaMetadataRetriever shadows, so it must follow every action that can start a service or
 * change the playlist. Download tests replace the ContentServer with an HttpServer on the same
 * port and poll with until.
 */
package com.ZALBEBEX.Tanyajawab.kesehatan.DrZaidulAkbar;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.AppOpsManager;
import android.app.Application;
import android.app.Dialog;
import android.content.ComponentName;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.res.AssetFileDescriptor;
import android.database.Cursor;
import android.media.MediaMetadataRetriever;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.Bundle;
import android.os.Environment;
import android.os.Looper;
import android.os.Process;
import android.preference.PreferenceManager;
import android.provider.MediaStore;
import android.provider.Settings;
import android.support.v7.app.AlertDialog;
import android.support.v7.widget.RecyclerView;
import android.support.v7.widget.Toolbar;
import android.view.KeyEvent;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.SeekBar;
import android.widget.TextView;

import com.sun.net.httpserver.HttpServer;

import contentserver.ContentServer;

import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.ParameterizedRobolectricTestRunner;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowMediaMetadataRetriever;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.util.DataSource;

import java.io.File;
import java.io.IOException;
import java.net.InetSocketAddress;
import java.net.URI;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.function.BooleanSupplier;
import java.util.stream.Stream;

/**
 * The jobs of each audio screen in the build, driven through its views and menus: the services
 * the screen starts get its intents as Android would hand them on, AudioService is bound as
 * itself, the tracks play on Robolectric's MediaPlayer and the remote entries come from the
 * stand-in content server. A screen joins by being added to screens(); its arrays hold the
 * shared tracks (tracks.xml).
 */
@RunWith(ParameterizedRobolectricTestRunner.class)
public class ScreensTest {
    /**
     * The name pattern "{0}" labels each run with the screen's class.
     */
    @ParameterizedRobolectricTestRunner.Parameters(name = "{0}")
    public static List<Object[]> screens() {
        return Arrays.asList(new Object[][] {
                {Audio600619.class},
                {Audio600629.class},
                {Audio600641.class},
                {Audio600649.class},
                {Audio600673.class},
                {Audio600820.class},
                {Audio602251.class},
                {Audio602290.class},
                {Audio604089.class},
                {Audio604236.class},
                {Audioplayer_1610595662_115ab2478b.class},
                {Audioplayer_1610596805_3f00aabdd0.class},
        });
    }

    /** Every track lasts a minute. */
    private static final int DURATION = 60000;
    /**
     * The shared preferences file that holds the chosen modes under PLAYLIST_MODE and REPEAT_MODE,
     * as the shuffle and repeat tests read them.
     */
    private static final String PREFS = "com.ZALBEBEX.Tanyajawab.kesehatan.DrZaidulAkbar.AudioActivity";

    @Rule
    public final TemporaryFolder temp = new TemporaryFolder();

    private final Class<? extends AndromoActivity> screen;
    private final Application app = RuntimeEnvironment.getApplication();
    /** The content server setting, pointed at the server this test starts on a free port. */
    private String server;
    /**
     * A private copy of the content, so a test can edit the feed without changing the files under
     * stubs.
     */
    private File content;
    private ContentServer contentServer;
    /**
     * Runs the services the screen starts; its cache field answers the download tests' questions.
     */
    private ServiceHost host;
    private AudioService audio;
    private ActivityController<? extends AndromoActivity> controller;
    private AndromoActivity activity;

    public ScreensTest(Class<? extends AndromoActivity> screen) {
        this.screen = screen;
    }

    /** Serves a copy of the stand-in server's content; AudioService is bound as itself. */
    @Before
    public void setUp() throws Exception {
        // TemporaryFolder deletes this folder after each test.
        content = temp.newFolder("content");
        Path from = new File("stubs/content").toPath();
        // Files.walk yields the root first and each directory before its files. The root itself
        // resolves to content, which already exists and is skipped; each directory is copied empty
        // before its children.
        try (Stream<Path> files = Files.walk(from)) {
            for (Path file : (Iterable<Path>) files::iterator) {
                Path to = content.toPath().resolve(from.relativize(file).toString());
                if (!Files.exists(to)) {
                    Files.copy(file, to);
                }
            }
        }
        // Port 0 lets the server pick a free port, which getPort reports; the address built from
        // it is what the tests compare shared links against.
        contentServer = new ContentServer(content, 0);
        server = "http://127.0.0.1:" + contentServer.getPort() + "/";
        // Written synchronously before the host and the screen are created, so both read this
        // address.
        PreferenceManager.getDefaultSharedPreferences(app).edit().putString("content_server", server).commit();
        host = new ServiceHost(app);
        audio = host.audio;
        // Robolectric's MediaPlayer knows a file descriptor by its offset: each asset's place in the resource file
        DataSource.setFileDescriptorTransform((fd, offset) -> "asset@" + offset);
    }

    /** The screen leaves, so its receivers leave the app-wide LocalBroadcastManager. */
    @After
    public void tearDown() {
        // Several tests destroy the screen themselves, so it is destroyed only if that has not
        // happened yet.
        if (controller != null && !activity.isDestroyed()) {
            controller.pause().stop().destroy();
        }
        host.stop();
        // Resets the file descriptor transform set in setUp.
        DataSource.reset();
        contentServer.stop();
    }

    /** Builds the screen as the launcher starts it and lets its playlist load. */
    private void open(Intent intent) {
        // setup takes the screen through create, start, postCreate and resume, and makes it
        // visible.
        controller = Robolectric.buildActivity(screen, intent).setup();
        activity = controller.get();
        settle();
    }

    /**
     * Runs what the screen started, then registers the tracks of the playlist AudioService holds
     * with the MediaPlayer, and their artist and genre tags with the MediaMetadataRetriever.
     */
    private void settle() {
        // The host runs first, so the playlist service has finished before the loop reads the
        // playlist AudioService holds.
        host.run();
        Playlist playlist = audio.getPlaylist();
        // With no playlist yet, nothing is registered.
        for (int i = 0; playlist != null && i < playlist.size(); i++) {
            AudioItem item = playlist.getItem(i);
            // Asset entries are opened from the playlist's folder in the assets. A null resource
            // is allowed in try-with-resources and is simply not closed.
            try (AssetFileDescriptor asset = item.isAsset() ? app.getAssets().openFd(playlist.folder + "/" + item.uri) : null) {
                // An asset is known by its descriptor and offset, which the transform from setUp
                // turns into a key; any other entry is known by its uri string.
                DataSource source = asset != null ? DataSource.toDataSource(asset.getFileDescriptor(),
                        asset.getStartOffset(), asset.getLength()) : DataSource.toDataSource(item.uri);
                // Every track reports DURATION, 60000 ms, and prepares with no delay.
                ShadowMediaPlayer.addMediaInfo(source, new ShadowMediaPlayer.MediaInfo(DURATION, 0));
                ShadowMediaMetadataRetriever.addMetadata(source, MediaMetadataRetriever.METADATA_KEY_ARTIST, "Studio Voice");
                ShadowMediaMetadataRetriever.addMetadata(source, MediaMetadataRetriever.METADATA_KEY_GENRE, "Talk");
            } catch (IOException e) {
                // An asset that cannot be opened fails the test at once.
                throw new AssertionError(e);
            }
        }
    }

    private View view(int id) {
        return activity.findViewById(id);
    }

    private static String text(View parent, int id) {
        return ((TextView) parent.findViewById(id)).getText().toString();
    }

    private String text(int id) {
        return text(activity.getWindow().getDecorView(), id);
    }

    private RecyclerView recycler() {
        return (RecyclerView) view(R.id.recycler);
    }

    /** The row at position, scrolled into view. */
    private View row(int position) {
        // Rows outside the window have no view holder until the list is scrolled and the looper
        // idled; otherwise findViewHolderForAdapterPosition would return null.
        recycler().scrollToPosition(position);
        shadowOf(Looper.getMainLooper()).idle();
        return recycler().findViewHolderForAdapterPosition(position).itemView;
    }

    private List<String> rowTitles() {
        List<String> titles = new ArrayList<>();
        for (int i = 0; i < recycler().getAdapter().getItemCount(); i++) {
            // Each row(i) scrolls first, so every title can be read, even in a list longer than
            // the window.
            titles.add(text(row(i), R.id.track_row_title));
        }
        return titles;
    }

    /** A long press on the row opens its context menu; the item titled title is tapped. */
    private void rowMenu(int position, int title) {
        assertTrue(row(position).performLongClick());
        shadowOf(Looper.getMainLooper()).idle();
        // The context menu shows as a platform AlertDialog whose list entries are the MenuItems.
        ListView items = ((android.app.AlertDialog) ShadowDialog.getLatestDialog()).getListView();
        for (int i = 0; i < items.getCount(); i++) {
            // Matched by the visible title string, so a renamed string resource changes which item
            // is tapped.
            if (((MenuItem) items.getItemAtPosition(i)).getTitle().equals(app.getString(title))) {
                items.performItemClick(null, i, 0);
                // The tap can start a service or change the playlist, so the host is run and the
                // tracks are registered again.
                settle();
                return;
            }
        }
        throw new AssertionError("no item " + app.getString(title));
    }

    private Menu menu() {
        return ((Toolbar) view(R.id.toolbar)).getMenu();
    }

    /** Taps the options menu's item id, as the toolbar does. */
    private void menu(int id) {
        // Flag 0 runs the item's action as a toolbar tap would; settle then runs what it started.
        menu().performIdentifierAction(id, 0);
        settle();
    }

    /** Waits for the track info dialog, which background tasks fill. */
    private View trackInfo() throws InterruptedException {
        // Up to 500 tries 20 ms apart, about ten seconds plus the settle time, before the test
        // fails.
        for (int i = 0; i < 500; i++) {
            settle();
            Dialog dialog = ShadowDialog.getLatestDialog();
            // Checking for title_text tells the info dialog apart from the context menu dialog
            // that may still be the latest.
            if (dialog != null && dialog.isShowing() && dialog.findViewById(R.id.title_text) != null) {
                return dialog.getWindow().getDecorView();
            }
            Thread.sleep(20);
        }
        throw new AssertionError("no track info");
    }

    /** Taps the OK button of the dialog shown last. */
    private static void ok() {
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        // Idles so that the click's follow-up work on the main thread runs before the caller
        // checks anything.
        shadowOf(Looper.getMainLooper()).idle();
    }

    private void assertPlaying(String title) {
        assertTrue(audio.isPlaying());
        assertEquals(title, text(R.id.track_title));
        assertEquals(View.VISIBLE, view(R.id.pause).getVisibility());
        assertEquals(View.GONE, view(R.id.play).getVisibility());
    }

    @Test
    public void thePlaylistShowsFromTheLauncher() throws Exception {
        MainActivity launcher = Robolectric.buildActivity(MainActivity.class).setup().get();
        shadowOf(Looper.getMainLooper()).idle();
        RecyclerView screens = (RecyclerView) launcher.findViewById(R.id.recycler);
        // The label is read from the screen's manifest entry, which is how the launcher lists it.
        String label = app.getString(app.getPackageManager().getActivityInfo(new ComponentName(app, screen), 0).labelRes);
        for (int i = 0; i < screens.getAdapter().getItemCount(); i++) {
            // The list is longer than the window: each entry is scrolled into view
            screens.scrollToPosition(i);
            shadowOf(Looper.getMainLooper()).idle();
            View item = screens.findViewHolderForAdapterPosition(i).itemView;
            // Entries are plain TextViews, and only the one showing this screen's label is tapped.
            if (((TextView) item).getText().toString().equals(label)) {
                item.performClick();
            }
        }
        // The screen is opened with exactly the intent the launcher started.
        open(shadowOf(launcher).getNextStartedActivity());

        assertEquals(screen, activity.getClass());
        // The order is the arrays' four tracks followed by the feed's episodes, newest first as
        // the feed lists them.
        assertEquals(Arrays.asList("Welcome", "Healthy habits", "Questions and answers", "Live radio",
                "Episode two", "Episode one"), rowTitles());
        assertEquals("A short welcome", text(row(0), R.id.track_row_description));
    }

    @Test
    public void aTapPlaysTheTrackAndTheControlsFollow() {
        open(new Intent(app, screen));
        row(1).performClick();
        settle();

        assertPlaying("Healthy habits");
        assertEquals("Playing", text(row(1), R.id.track_row_state));
        assertEquals(DURATION, ((SeekBar) view(R.id.seekbar)).getMax());
        assertEquals("1:00", text(R.id.time_total));
        // Advancing the looper clock by 2000 ms moves playback on by two seconds, so progress /
        // 1000 gives 2 and the elapsed time reads "0:02".
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(2000));
        assertEquals(2, ((SeekBar) view(R.id.seekbar)).getProgress() / 1000);
        assertEquals("0:02", text(R.id.time_current));
    }

    @Test
    public void pausePlayNextPreviousSeekAndStopFromTheMenu() {
        open(new Intent(app, screen));
        row(0).performClick();
        settle();

        view(R.id.pause).performClick();
        settle();
        assertTrue(audio.isPaused());
        assertEquals(View.VISIBLE, view(R.id.play).getVisibility());
        assertEquals("Paused", text(row(0), R.id.track_row_state));
        // The elapsed time blinks while paused
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(500));
        // 500 ms into the pause, the blink has hidden the elapsed time.
        assertEquals(View.INVISIBLE, view(R.id.time_current).getVisibility());

        view(R.id.play).performClick();
        settle();
        assertPlaying("Welcome");
        view(R.id.next).performClick();
        settle();
        assertPlaying("Healthy habits");
        view(R.id.prev).performClick();
        settle();
        assertPlaying("Welcome");

        // The seek bar's keys move by a twentieth of the track
        SeekBar seekBar = (SeekBar) view(R.id.seekbar);
        // A twentieth of 60000 ms is 3000 ms, so a single right key moves playback from 0 to 3
        // seconds, shown as "0:03".
        seekBar.onKeyDown(KeyEvent.KEYCODE_DPAD_RIGHT, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_DPAD_RIGHT));
        settle();
        assertEquals(3, audio.getCurrentPosition() / 1000);
        assertEquals("0:03", text(R.id.time_current));

        // Stopping clears the title and resets the time, leaving only the play button.
        menu(R.id.stop);
        assertTrue(audio.isStopped());
        assertEquals(View.VISIBLE, view(R.id.play).getVisibility());
        assertEquals("0:00", text(R.id.time_current));
        assertEquals("", text(R.id.track_title));
    }

    @Test
    public void shuffleAndRepeatByTheButtons() {
        open(new Intent(app, screen));
        row(0).performClick();
        settle();

        // Turning shuffle on keeps the current track and saves the mode's name.
        view(R.id.indicator_shuffle).performClick();
        assertEquals(app.getString(R.string.audio_shuffle_is_on), ShadowToast.getTextOfLatestToast());
        assertEquals(Playlist.ShuffleMode.SHUFFLE, audio.getShuffleMode());
        assertEquals("Welcome", audio.getPlaylist().getCurrentItem().title);
        assertEquals("SHUFFLE", app.getSharedPreferences(PREFS, 0).getString("PLAYLIST_MODE", null));

        // Each click moves repeat along OFF → ONE_TRACK → ALL_TRACKS → OFF, with a toast for each
        // step; the saved value is the enum's name.
        Object[][] cycle = {{Playlist.RepeatMode.ONE_TRACK, R.string.repeating_current_song},
                {Playlist.RepeatMode.ALL_TRACKS, R.string.repeating_all_songs}, {Playlist.RepeatMode.OFF, R.string.repeat_is_off}};
        for (Object[] step : cycle) {
            view(R.id.indicator_repeat).performClick();
            assertEquals(app.getString((Integer) step[1]), ShadowToast.getTextOfLatestToast());
            assertEquals(step[0], audio.getRepeatMode());
            assertEquals(step[0].toString(), app.getSharedPreferences(PREFS, 0).getString("REPEAT_MODE", null));
        }
    }

    /** The modes chosen in one screen's menus are the next screen's. */
    @Test
    public void shuffleAndRepeatByTheMenusAreKept() {
        open(new Intent(app, screen));
        menu(R.id.shuffle_mode_on);
        menu(R.id.repeat_mode_all);
        // The first screen is destroyed; the second open builds a new activity while host and
        // audio stay the same.
        controller.pause().stop().destroy();

        open(new Intent(app, screen));
        assertTrue(menu().findItem(R.id.shuffle_mode_on).isChecked());
        assertTrue(menu().findItem(R.id.repeat_mode_all).isChecked());
        assertEquals(Playlist.ShuffleMode.SHUFFLE, audio.getPlaylist().shuffleMode);
        assertEquals(Playlist.RepeatMode.ALL_TRACKS, audio.getPlaylist().repeatMode);
    }

    @Test
    public void refreshExpandsThePlaylistAgain() throws Exception {
        open(new Intent(app, screen));
        Path feed = new File(content, "feeds/podcast.xml").toPath();
        // replaceFirst puts the new item before the feed's first item, so it becomes the newest
        // episode; its enclosure url is relative to the feed's location.
        Files.write(feed, new String(Files.readAllBytes(feed), StandardCharsets.UTF_8).replaceFirst("<item>",
                "<item><title>Episode three</title><enclosure url=\"../audio/remote.ogg\" type=\"audio/ogg\" /></item><item>")
                .getBytes(StandardCharsets.UTF_8));

        // After the refresh, "Episode three" appears before the older episodes.
        menu(R.id.refresh);
        assertEquals(Arrays.asList("Welcome", "Healthy habits", "Questions and answers", "Live radio",
                "Episode three", "Episode two", "Episode one"), rowTitles());
    }

    /**
     * While the playlist service fetches the feed the refresh item shows its progress in the
     * toolbar; the progress ends with the expansion, and with a failed one.
     */
    @Test
    public void refreshShowsProgressWhileTheFeedIsFetched() {
        open(new Intent(app, screen));
        // The first pass runs against a working server. The second stops it, so the fetch fails,
        // and the progress must still end.
        for (boolean failing : new boolean[] {false, true}) {
            if (failing) {
                contentServer.stop();
            }
            // The service that fetches the feed runs in the next settle
            menu().performIdentifierAction(R.id.refresh, 0);
            // Only the looper is idled and the host has not run, so the expansion is still pending
            // and the progress view shows.
            shadowOf(Looper.getMainLooper()).idle();
            MenuItem refresh = menu().findItem(R.id.refresh);
            assertTrue(refresh.isActionViewExpanded());
            assertTrue(refresh.getActionView() instanceof ProgressBar);
            assertTrue(refresh.getActionView().isShown());
            // settle runs the playlist service; its result, success or error, collapses the action
            // view.
            settle();
            assertFalse(menu().findItem(R.id.refresh).isActionViewExpanded());
        }
    }

    /**
     * An asset, a remote file and a live stream, whose server's figures show. Each in a screen of
     * its own: Robolectric prepares a managed dialog only when it first shows it.
     */
    @Test
    public void trackInfoOfAnAssetARemoteFileAndALiveStream() throws Exception {
        // Each row holds the position, title text, description, the first line of the status text
        // (null when hidden) and the artist tag expected (null when none).
        Object[][] tracks = {{0, "Welcome", "A short welcome", null, "Studio Voice"},
                {2, "Questions and answers", "A talk to stream or download", null, "Studio Voice"},
                {3, "Live radio\n\nLive health talk", "The station on air", "Online", null}};
        for (Object[] track : tracks) {
            open(new Intent(app, screen));
            rowMenu((Integer) track[0], R.string.audio_context_menu_track_info);
            View info = trackInfo();
            assertEquals(track[1], text(info, R.id.title_text));
            assertEquals(track[2], text(info, R.id.description_text));
            // The status text counts only while visible; only its first line is compared.
            assertEquals(track[3], info.findViewById(R.id.shoutcast_text).getVisibility() == View.VISIBLE
                    ? text(info, R.id.shoutcast_text).split("\n")[0] : null);
            // The tag callbacks of all screens but Audio600619 and Audioplayer_1610595662_115ab2478b
            // also show the file's tags
            assertEquals(screen == Audio600619.class || screen == Audioplayer_1610595662_115ab2478b.class ? null : track[4],
                    info.findViewById(R.id.artist_text).getVisibility() == View.VISIBLE ? text(info, R.id.artist_text) : null);
            // Its third tag row shows the genre
            if (screen == Audioplayer_1610596805_3f00aabdd0.class && track[4] != null) {
                // Here the tag row normally headed by the year is headed "Genre" and shows the
                // genre from the metadata.
                assertEquals("Genre", text(info, R.id.year_heading));
                assertEquals("Talk", text(info, R.id.year_text));
            }
            // Destroyed before the next pass opens a fresh screen.
            controller.pause().stop().destroy();
        }
    }

    /** A missing status page shows the info without figures and isn't asked for again. */
    @Test
    public void trackInfoWhenTheStatusPageIsMissing() throws Exception {
        open(new Intent(app, screen));
        contentServer.stop();
        AtomicInteger asked = new AtomicInteger();
        // Bound to the port the stopped ContentServer used, so the content_server address now
        // reaches this server.
        HttpServer missing = HttpServer.create(new InetSocketAddress("127.0.0.1", URI.create(server).getPort()), 0);
        // Only this page is handled: each request is counted and answered 404 without a body.
        missing.createContext("/7.html", exchange -> {
            asked.incrementAndGet();
            exchange.sendResponseHeaders(404, -1);
            exchange.close();
        });
        missing.start();
        try {
            // The info is opened twice; the count checked below shows that the missing page was
            // asked for once.
            for (int attempt = 0; attempt < 2; attempt++) {
                rowMenu(3, R.string.audio_context_menu_track_info);
                View info = trackInfo();
                assertEquals("Live radio", text(info, R.id.title_text));
                assertEquals(View.GONE, info.findViewById(R.id.shoutcast_text).getVisibility());
                ok();
            }
            assertEquals(1, asked.get());
        } finally {
            missing.stop(0);
        }
    }

    /**
     * The ringtone asks first for the right to write the settings, in the settings screen, then
     * for the storage; the notification and alarm sounds then go straight to SetRingtoneService.
     */
    @Test
    public void ringtoneNotificationAndAlarmSound() {
        // Storage is reported as mounted, so the storage permission step is reached.
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        AppOpsManager appOps = (AppOpsManager) app.getSystemService(Application.APP_OPS_SERVICE);
        // With the settings op set to errored, the screen has to send the user to the settings
        // screen first.
        shadowOf(appOps).setMode(AppOpsManager.OPSTR_WRITE_SETTINGS, Process.myUid(), app.getPackageName(),
                AppOpsManager.MODE_ERRORED);
        open(new Intent(app, screen));

        rowMenu(0, R.string.audio_context_menu_ringtone);
        // OK on the explaining dialog leads to the settings screen for this package.
        ok();
        ShadowActivity.IntentForResult settings = shadowOf(activity).getNextStartedActivityForResult();
        assertEquals(Settings.ACTION_MANAGE_WRITE_SETTINGS, settings.intent.getAction());
        assertEquals("package:" + app.getPackageName(), settings.intent.getDataString());
        // The op is allowed before the result comes back, so the screen's check then passes.
        shadowOf(appOps).setMode(AppOpsManager.OPSTR_WRITE_SETTINGS, Process.myUid(), app.getPackageName(),
                AppOpsManager.MODE_ALLOWED);
        shadowOf(activity).receiveResult(settings.intent, Activity.RESULT_OK, null);

        ShadowActivity.PermissionsRequest storage = shadowOf(activity).getLastRequestedPermission();
        assertArrayEquals(new String[] {Manifest.permission.WRITE_EXTERNAL_STORAGE}, storage.requestedPermissions);
        // The permission is granted in the shadow before the callback, matching the result array
        // passed in.
        shadowOf(app).grantPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE);
        activity.onRequestPermissionsResult(storage.requestCode, storage.requestedPermissions,
                new int[] {PackageManager.PERMISSION_GRANTED});
        // Runs SetRingtoneService for the ringtone that waited on the permissions.
        settle();
        rowMenu(1, R.string.audio_context_menu_notification_sound);
        rowMenu(0, R.string.audio_context_menu_alarm_sound);

        // The ringtone and the alarm sound come from row 0, and the notification sound from row 1.
        Object[][] sounds = {{RingtoneManager.TYPE_RINGTONE, "Welcome"},
                {RingtoneManager.TYPE_NOTIFICATION, "Healthy habits"}, {RingtoneManager.TYPE_ALARM, "Welcome"}};
        for (Object[] sound : sounds) {
            Uri uri = RingtoneManager.getActualDefaultRingtoneUri(app, (Integer) sound[0]);
            assertNotNull(uri);
            // Each default sound's uri must lead to a media row whose title is the track's title.
            try (Cursor row = app.getContentResolver().query(uri, new String[] {MediaStore.MediaColumns.TITLE},
                    null, null, null)) {
                assertTrue(row.moveToFirst());
                assertEquals(sound[1], row.getString(0));
            }
        }
    }

    @Test
    public void sharesFromTheRowMenuAndTheAction() {
        open(new Intent(app, screen));
        // Row 2 is the remote track, so the shared text carries its uri under the server address.
        rowMenu(2, R.string.audio_context_menu_share);
        Intent shared = shadowOf(activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_SEND, shared.getAction());
        assertEquals("text/plain", shared.getType());
        assertEquals("Listening to Questions and answers " + server + "audio/remote.ogg",
                shared.getStringExtra(Intent.EXTRA_TEXT));

        // The action shares what plays
        row(3).performClick();
        settle();
        // The share action takes whatever AudioService is playing, here the live stream of row 3.
        menu(R.id.share);
        assertEquals("Listening to Live radio " + server + "stream/live",
                shadowOf(activity).getNextStartedActivity().getStringExtra(Intent.EXTRA_TEXT));
    }

    @Test
    public void goToCurrentTrack() {
        open(new Intent(app, screen));
        // Nothing has been played, so there is no current track to scroll to and a toast says so.
        menu(R.id.goto_current_track);
        assertEquals(app.getString(R.string.no_current_track), ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void upGoesToTheLauncher() {
        open(new Intent(app, screen));
        shadowOf(activity).clickMenuItem(android.R.id.home);
        Intent up = shadowOf(activity).getNextStartedActivity();
        assertEquals(MainActivity.class.getName(), up.getComponent().getClassName());
        // CLEAR_TOP returns to the launcher instance already in the stack, and the screen
        // finishes.
        assertTrue((up.getFlags() & Intent.FLAG_ACTIVITY_CLEAR_TOP) != 0);
        assertTrue(activity.isFinishing());
    }

    /** The playing track, its row and the track info dialog stay through a rotation. */
    @Test
    public void stateIsKeptAcrossARotation() throws Exception {
        open(new Intent(app, screen));
        row(1).performClick();
        settle();
        rowMenu(0, R.string.audio_context_menu_track_info);
        // The info dialog is open when the screen is recreated, so it has to be restored as well.
        trackInfo();

        // recreate replaces the activity object, so the field is taken again before any view is
        // read.
        controller.recreate();
        activity = controller.get();
        settle();
        assertPlaying("Healthy habits");
        assertEquals("Playing", text(row(1), R.id.track_row_state));
        assertEquals("Welcome", text(trackInfo(), R.id.title_text));
    }

    /** A screen recreated with its saved state does not play its launch intent's auto-play track again. */
    @Test
    public void theAutoPlayTrackIsForTheFirstStartOnly() {
        open(new Intent(app, screen));
        row(1).performClick();
        settle();
        menu(R.id.stop);
        Bundle saved = new Bundle();
        // The state is saved before the screen is destroyed and then passed to setup, as a screen
        // restored by the system would get it.
        controller.saveInstanceState(saved).pause().stop().destroy();
        // The launch intent asks for track 0 to play, which a restored screen must not do.
        controller = Robolectric.buildActivity(screen, new Intent(app, screen).putExtra("AutoPlayTrack", 0)).setup(saved);
        activity = controller.get();
        settle();
        assertTrue(audio.isStopped());
    }

    /** Runs the services and the screen until done holds; downloads run on threads of their own. */
    private void until(BooleanSupplier done) throws InterruptedException {
        // Up to 500 rounds 20 ms apart, each running the host; the final assertion fails if done
        // still does not hold.
        for (int i = 0; i < 500 && !done.getAsBoolean(); i++) {
            settle();
            Thread.sleep(20);
        }
        assertTrue(done.getAsBoolean());
    }

    private String state(int position) {
        return text(row(position), R.id.track_row_state);
    }

    /** The remote track's file in the cache, known to the MediaPlayer by a duration of its own. */
    private File cachedFile(String uri) {
        // The cache's temporary path for the uri is where the downloaded file lands.
        File file = new File(host.cache.getItemTempPath(uri));
        // Half the usual duration makes playback from this file tell itself apart from streaming
        // the same uri.
        ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(file.getPath()), new ShadowMediaPlayer.MediaInfo(DURATION / 2, 0));
        return file;
    }

    /** Only a remote file is offered for download; the menu of the playing row pauses, rewinds, stops. */
    @Test
    public void downloadPlayFromTheCacheAndDelete() throws Exception {
        open(new Intent(app, screen));
        String uri = server + "audio/remote.ogg";
        // Row 0 is an asset and row 3 the live stream; neither menu may offer the download items.
        for (int position : new int[] {0, 3}) {
            assertTrue(row(position).performLongClick());
            shadowOf(Looper.getMainLooper()).idle();
            ListView items = ((android.app.AlertDialog) ShadowDialog.getLatestDialog()).getListView();
            for (int i = 0; i < items.getCount(); i++) {
                assertFalse(((MenuItem) items.getItemAtPosition(i)).getGroupId() == 12);
            }
            // Dismissed without a choice, so the next long press opens a fresh menu.
            ShadowDialog.getLatestDialog().dismiss();
        }
        // Registered before the download, so the file is known to the player once it exists.
        File file = cachedFile(uri);
        rowMenu(2, R.string.audio_context_menu_download);
        until(() -> host.cache.isItemCached(uri));
        // The cached bytes must match the served file exactly.
        assertArrayEquals(Files.readAllBytes(new File(content, "audio/remote.ogg").toPath()), Files.readAllBytes(file.toPath()));
        assertEquals(app.getString(R.string.track_state_downloaded), state(2));

        rowMenu(2, R.string.audio_context_menu_play);
        assertPlaying("Questions and answers");
        assertFalse(audio.isStreaming());
        // The duration is 30000 ms, DURATION / 2, which shows that the cached file plays.
        assertEquals(DURATION / 2, audio.getDuration());
        rowMenu(2, R.string.audio_context_menu_pause);
        assertTrue(audio.isPaused());
        rowMenu(2, R.string.audio_context_menu_play);
        // Two seconds of playback pass, so the rewind that follows has something to undo.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(2000));
        rowMenu(2, R.string.audio_context_menu_back_to_start);
        assertEquals(0, audio.getCurrentPosition() / 1000);
        rowMenu(2, R.string.audio_context_menu_stop);
        assertTrue(audio.isStopped());
        // Stopping leaves the row showing its downloaded state.
        assertEquals(app.getString(R.string.track_state_downloaded), state(2));

        rowMenu(2, R.string.audio_context_menu_delete_download);
        // The file goes first, then the cache hears of it
        until(() -> !host.cache.isItemCached(uri));
        assertFalse(file.exists());
        assertEquals("", state(2));
    }

    @Test
    public void downloadAndPlayStartsOnceCached() throws Exception {
        open(new Intent(app, screen));
        cachedFile(server + "audio/remote.ogg");
        rowMenu(2, R.string.audio_context_menu_download_and_play);
        // Playback starts only after the download finishes, and from the cached file, so it does
        // not stream.
        until(audio::isPlaying);
        assertFalse(audio.isStreaming());
        assertEquals(DURATION / 2, audio.getDuration());
        assertEquals("Playing", state(2));
    }

    /**
     * The row menu's item starts the download of the remote file from a server that sends half of
     * it and holds the rest back until meanwhile has run; then waits until done holds.
     */
    private void whileDownloading(int item, Runnable meanwhile, BooleanSupplier done) throws Exception {
        open(new Intent(app, screen));
        // The ContentServer is stopped to free its port for the slow server.
        contentServer.stop();
        CountDownLatch release = new CountDownLatch(1);
        HttpServer slow = HttpServer.create(new InetSocketAddress("127.0.0.1", URI.create(server).getPort()), 0);
        slow.createContext("/audio/remote.ogg", exchange -> {
            // The header announces 2000 bytes, but only 1000 are sent before the handler waits on
            // release.
            exchange.sendResponseHeaders(200, 2000);
            exchange.getResponseBody().write(new byte[1000]);
            // Flushed so the client receives the first half and starts writing the file.
            exchange.getResponseBody().flush();
            try {
                release.await();
            } catch (InterruptedException e) {
                Thread.currentThread().interrupt();
            }
            exchange.getResponseBody().write(new byte[1000]);
            exchange.close();
        });
        slow.start();
        try {
            File file = cachedFile(server + "audio/remote.ogg");
            rowMenu(2, item);
            // A file longer than zero bytes shows that the download is under way and stalled.
            until(() -> file.length() > 0);
            meanwhile.run();
            // Letting the second half go allows the download to finish, or to end after a cancel.
            release.countDown();
            until(done);
        } finally {
            // Counted down again in case meanwhile failed, so the handler thread never stays
            // blocked; extra countDowns have no effect.
            release.countDown();
            slow.stop(0);
        }
    }

    @Test
    public void cancelStopsADownload() throws Exception {
        String uri = server + "audio/remote.ogg";
        whileDownloading(R.string.audio_context_menu_download, () -> {
            assertEquals(app.getString(R.string.track_state_downloading), state(2));
            rowMenu(2, R.string.audio_context_menu_cancel_download);
        }, () -> host.cache.getCacheItem(uri).state == CacheItem.CacheState.CANCELLED);
        // The cancelled download's partial file is removed, and the row shows no state.
        assertFalse(new File(host.cache.getItemTempPath(uri)).exists());
        assertEquals("", state(2));
    }

    /**
     * The row menu's item starts the download, and the screen is left (Up to the launcher) before
     * the file has arrived.
     */
    private void leaveWhileDownloading(int item) throws Exception {
        String uri = server + "audio/remote.ogg";
        whileDownloading(item, () -> {
            // Up is pressed and the screen destroyed before the rest of the file arrives; the
            // download must go on without it.
            shadowOf(activity).clickMenuItem(android.R.id.home);
            controller.pause().stop().destroy();
            settle();
        }, () -> host.cache.isItemCached(uri));
    }

    @Test
    public void aDownloadLeftBehindIsThereWhenTheScreenOpensAgain() throws Exception {
        leaveWhileDownloading(R.string.audio_context_menu_download);
        // The new screen shows the download finished while no screen was open.
        open(new Intent(app, screen));
        assertEquals(app.getString(R.string.track_state_downloaded), state(2));
        rowMenu(2, R.string.audio_context_menu_play);
        assertPlaying("Questions and answers");
        assertFalse(audio.isStreaming());
    }

    @Test
    public void aDownloadAndPlayLeftBehindPlaysOnceCached() throws Exception {
        leaveWhileDownloading(R.string.audio_context_menu_download_and_play);
        // Nothing shows the track, but it starts once cached and plays the cached file at its own
        // duration.
        until(audio::isPlaying);
        assertFalse(audio.isStreaming());
        assertEquals(DURATION / 2, audio.getDuration());
    }
}
