package com.ZALBEBEX.Tanyajawab.kesehatan.DrZaidulAkbar;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.os.Looper;
import android.support.v7.widget.RecyclerView;

import contentserver.ContentServer;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.fakes.RoboMenuItem;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.net.URI;

/** Audio604089's own path; its shared jobs are in ScreensTest. */
@RunWith(RobolectricTestRunner.class)
public class Audio604089Test {
    /** Where the other screens show the info without tags, an asset that can't be opened gives a toast. */
    @Test
    public void trackInfoOfAnAssetThatCannotBeOpened() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        ContentServer server = new ContentServer(new File("stubs/content"),
                URI.create(app.getString(R.string.content_server)).getPort());
        try {
            ServiceHost host = new ServiceHost(app);
            Audio604089 screen = Robolectric.buildActivity(Audio604089.class).setup().get();
            host.run();
            RecyclerView recycler = (RecyclerView) screen.findViewById(R.id.recycler);
            ((PlaylistAdapter) recycler.getAdapter()).getItem(0).uri = "missing.ogg";

            RoboMenuItem trackInfo = new RoboMenuItem(0);
            trackInfo.setGroupId(6);
            screen.onContextItemSelected(trackInfo);
            shadowOf(Looper.getMainLooper()).idle();

            assertEquals(app.getString(R.string.getting_track_info_failed, "Welcome"), ShadowToast.getTextOfLatestToast());
        } finally {
            server.stop();
        }
    }
}
