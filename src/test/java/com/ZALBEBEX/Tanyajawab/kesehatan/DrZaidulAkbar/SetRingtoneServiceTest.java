/*
 * Drives SetRingtoneService through Robolectric's IntentService controller and checks the local
 * broadcasts it sends back, along with the MediaStore rows and files it leaves. listen registers a
 * receiver before each test that records the action suffix of each RINGTONE_SET or ERROR broadcast
 * in received. setAs builds the intent the way the screens do, handles it on the test thread, then
 * idles the main looper so the broadcasts arrive before the assertions read received. Remote
 * tracks come from a local HTTP server, so each copy can be compared byte for byte with the asset.
 */
package com.ZALBEBEX.Tanyajawab.kesehatan.DrZaidulAkbar;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.database.Cursor;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.Environment;
import android.os.Looper;
import android.provider.MediaStore;
import android.support.v4.content.LocalBroadcastManager;

import com.sun.net.httpserver.HttpServer;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.net.InetSocketAddress;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/**
 * SetRingtoneService started as the screens start it, over Robolectric's MediaStore provider: the
 * track's copy lands in the shared folder of its type, and its MediaStore row becomes the default.
 */
@RunWith(RobolectricTestRunner.class)
public class SetRingtoneServiceTest {
    /**
     * Every extra and broadcast action begins with this prefix, and the receiver strips it off, so
     * received holds only the bare action names.
     */
    private static final String P = "com.ZALBEBEX.Tanyajawab.kesehatan.DrZaidulAkbar.SetRingtoneService.";
    /**
     * The asset folder the tracks are read from; it is also passed as AUDIO_FOLDER, and the
     * success test reads FOLDER + "/track1.ogg" itself.
     */
    private static final String FOLDER = "Audio600673/playlist_7";

    private final Application context = RuntimeEnvironment.getApplication();
    private final List<String> received = new ArrayList<>();

    @Before
    public void listen() {
        IntentFilter filter = new IntentFilter(P + "RINGTONE_SET");
        filter.addAction(P + "ERROR");
        // A filter must list every category an intent carries, so this keeps broadcasts tagged
        // with CATEGORY_DEFAULT matching.
        filter.addCategory(Intent.CATEGORY_DEFAULT);
        LocalBroadcastManager.getInstance(context).registerReceiver(new BroadcastReceiver() {
            @Override
            public void onReceive(Context c, Intent intent) {
                // For example, P + "ERROR" becomes "ERROR".
                received.add(intent.getAction().substring(P.length()));
            }
        }, filter);
    }

    private void setAs(String uri, String type, int ringtoneType) {
        // valueOf throws on a name that is not a TrackType constant; the tests pass only "ASSET"
        // or "REMOTE".
        AudioItem item = new AudioItem(uri, "Track", "", Playlist.TrackType.valueOf(type));
        Robolectric.buildIntentService(SetRingtoneService.class, new Intent(context, SetRingtoneService.class)
                .putExtra(P + "AUDIO_ITEM", item).putExtra(P + "AUDIO_FOLDER", FOLDER)
                .putExtra(P + "RINGTONE_TYPE", ringtoneType)).create().handleIntent();
        // LocalBroadcastManager delivers through a handler on the main looper, so without this
        // idle received would still be empty.
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** The ringtone and the notification sound from an asset, the alarm from a remote file. */
    @Test
    public void eachTypeEndsWithTheDefaultSet() throws Exception {
        byte[] asset;
        try (InputStream in = context.getAssets().open(FOLDER + "/track1.ogg")) {
            // The array is sized from available(), and the next assertion fails unless one read
            // fills all of it.
            asset = new byte[in.available()];
            assertEquals(asset.length, in.read(asset));
        }
        // Port 0 lets the system pick a free port, which is read back when the URL is built.
        HttpServer server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        server.createContext("/audio/alarm.ogg", exchange -> {
            // A fixed Content-Length equal to the asset size makes the download a complete copy of
            // the asset.
            exchange.sendResponseHeaders(200, asset.length);
            exchange.getResponseBody().write(asset);
            exchange.close();
        });
        server.start();
        try {
            String remote = "http://127.0.0.1:" + server.getAddress().getPort() + "/audio/alarm.ogg";
            // Each row holds the track URI, the TrackType name, the RingtoneManager type, the
            // expected shared folder and the MediaStore flag column for that type.
            Object[][] cases = {
                    {"track1.ogg", "ASSET", RingtoneManager.TYPE_RINGTONE, Environment.DIRECTORY_RINGTONES,
                            MediaStore.Audio.AudioColumns.IS_RINGTONE},
                    {"track1.ogg", "ASSET", RingtoneManager.TYPE_NOTIFICATION, Environment.DIRECTORY_NOTIFICATIONS,
                            MediaStore.Audio.AudioColumns.IS_NOTIFICATION},
                    {remote, "REMOTE", RingtoneManager.TYPE_ALARM, Environment.DIRECTORY_ALARMS,
                            MediaStore.Audio.AudioColumns.IS_ALARM}};
            for (Object[] c : cases) {
                setAs((String) c[0], (String) c[1], (Integer) c[2]);
                // Exactly one RINGTONE_SET must come per case; clearing the list lets the next
                // case start from empty.
                assertEquals(Arrays.asList("RINGTONE_SET"), received);
                received.clear();

                // The default names a MediaStore row of that type whose file, in the shared
                // folder of the type, holds the track
                Uri uri = RingtoneManager.getActualDefaultRingtoneUri(context, (Integer) c[2]);
                try (Cursor row = context.getContentResolver().query(uri,
                        new String[] {MediaStore.MediaColumns.DATA, (String) c[4]}, null, null, null)) {
                    // moveToFirst is false when the default URI names no row.
                    assertTrue(row.moveToFirst());
                    File copy = new File(row.getString(0));
                    // For TYPE_RINGTONE, for instance, the copy must sit directly in external
                    // storage's Ringtones folder.
                    assertEquals(new File(Environment.getExternalStorageDirectory(), (String) c[3]), copy.getParentFile());
                    assertArrayEquals(asset, Files.readAllBytes(copy.toPath()));
                    // The flag column for the type (IS_RINGTONE, IS_NOTIFICATION or IS_ALARM) must
                    // read 1.
                    assertEquals(1, row.getInt(1));
                }
            }
        } finally {
            // Stopped in finally, so a failed assertion does not leave the server's port in use.
            server.stop(0);
        }
    }

    /** A missing asset, and a remote file whose download breaks off, leave no entry behind. */
    @Test
    public void aTrackThatCannotBeCopiedBroadcastsError() throws Exception {
        setAs("missing.ogg", "ASSET", RingtoneManager.TYPE_RINGTONE);
        assertEquals(Arrays.asList("ERROR"), received);
        // A failed copy must not set a default ringtone.
        assertNull(RingtoneManager.getActualDefaultRingtoneUri(context, RingtoneManager.TYPE_RINGTONE));

        received.clear();
        HttpServer server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        server.createContext("/audio/alarm.ogg", exchange -> {
            // With a response length of 0 the body is sent chunked, so the client can only notice
            // the break when the connection ends without the final chunk.
            exchange.sendResponseHeaders(200, 0);
            exchange.getResponseBody().write(new byte[20000]);
            exchange.getResponseBody().flush();
            // the connection drops before the end of the file
            throw new IOException("dropped");
        });
        server.start();
        try {
            setAs("http://127.0.0.1:" + server.getAddress().getPort() + "/audio/alarm.ogg", "REMOTE",
                    RingtoneManager.TYPE_ALARM);
        } finally {
            server.stop(0);
        }
        assertEquals(Arrays.asList("ERROR"), received);
        // With a null projection the query returns every external audio row; a count of 0 means
        // neither failure left a row.
        try (Cursor rows = context.getContentResolver().query(MediaStore.Audio.Media.EXTERNAL_CONTENT_URI,
                null, null, null, null)) {
            assertEquals(0, rows.getCount());
        }
    }
}
