/*
 * Checks that on the Audio604089 screen, asking for a row's track info when its asset can't be
 * opened ends in a toast naming the failure. The test points the content_server preference at a
 * local ContentServer serving stubs/content and builds the screen. It then has ServiceHost run,
 * and rewrites the first row's uri to a file that is not there. Only then is the menu item
 * selected, so the lookup made for that row fails.
 */
package com.ZALBEBEX.Tanyajawab.kesehatan.DrZaidulAkbar;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.os.Looper;
import android.preference.PreferenceManager;
import android.support.v7.widget.RecyclerView;

import contentserver.ContentServer;

import java.io.File;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.fakes.RoboMenuItem;
import org.robolectric.shadows.ShadowToast;

/** Audio604089's own path; its shared jobs are in ScreensTest. */
@RunWith(RobolectricTestRunner.class)
public class Audio604089Test {
    /** Where the other screens show the info without tags, an asset that can't be opened gives a toast. */
    @Test
    public void trackInfoOfAnAssetThatCannotBeOpened() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        ContentServer server = new ContentServer(new File("stubs/content"), 0);
        // The address is committed before the activity is built so the screen reads the local
        // server on setup; the server was made with port 0, so the real port is read back through
        // getPort.
        PreferenceManager.getDefaultSharedPreferences(app).edit()
                .putString("content_server", "http://127.0.0.1:" + server.getPort() + "/").commit();
        ServiceHost host = new ServiceHost(app);
        ActivityController<Audio604089> controller = Robolectric.buildActivity(Audio604089.class).setup();
        Audio604089 screen = controller.get();
        host.run();
        RecyclerView recycler = (RecyclerView) screen.findViewById(R.id.recycler);
        ((PlaylistAdapter) recycler.getAdapter()).getItem(0).uri = "missing.ogg";

        RoboMenuItem trackInfo = new RoboMenuItem(0);
        trackInfo.setGroupId(6);
        screen.onContextItemSelected(trackInfo);
        // TrackInfoCallback answers on the main thread, so the main looper is idled before the
        // latest toast is read.
        shadowOf(Looper.getMainLooper()).idle();

        assertEquals(app.getString(R.string.getting_track_info_failed, "Welcome"), ShadowToast.getTextOfLatestToast());
        // The activity is taken through pause, stop and destroy before the server stops.
        controller.pause().stop().destroy();
        server.stop();
    }
}
