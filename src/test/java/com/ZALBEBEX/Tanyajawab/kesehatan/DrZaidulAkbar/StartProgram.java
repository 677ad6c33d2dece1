/*
 * Launches the app inside a single Robolectric test so it can be looked at by hand rather than
 * checked. start serves files from stubs/content on the port from the content_server string and
 * stops the server in finally, so a failing screen still frees the port. open picks the activity,
 * creates the services before the screen binds to them, runs them, then prints the screen's texts
 * and writes a PNG of the decor view. printTexts walks the visible view tree depth first.
 */
package com.ZALBEBEX.Tanyajawab.kesehatan.DrZaidulAkbar;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import java.io.File;
import java.io.FileOutputStream;
import java.net.URI;

import contentserver.ContentServer;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;

/**
 * Starts the program under Robolectric: starts the stand-in content server (stubs/) on the port of
 * the content_server setting, runs the app's services (ServiceHost), opens the launcher, or the screen named by -Dscreen, prints the
 * texts on screen, saves a screenshot to target/screenshot.png and stops the server. Run it with
 * mvn -q test -Dtest=StartProgram [-Dscreen=Audio600619]
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class StartProgram {
    @Test
    public void start() throws Exception {
        // getPort returns -1 when the content_server URI has no explicit port.
        ContentServer server = new ContentServer(new File("stubs/content"),
                URI.create(RuntimeEnvironment.getApplication().getString(R.string.content_server)).getPort());
        try {
            open(System.getProperty("screen", ""));
        } finally {
            server.stop();
        }
    }

    private static void open(String screen) throws Exception {
        // An empty property opens MainActivity; otherwise the simple name is resolved in
        // MainActivity's package, and asSubclass throws if that class is not an Activity.
        Class<? extends Activity> type = screen.isEmpty() ? MainActivity.class
                : Class.forName(MainActivity.class.getPackage().getName() + "." + screen).asSubclass(Activity.class);
        // Created before setup, so the binders it registers are in place when the screen binds its
        // services.
        ServiceHost services = new ServiceHost(RuntimeEnvironment.getApplication());
        Activity activity = Robolectric.buildActivity(type,
                new Intent(RuntimeEnvironment.getApplication(), type)).setup().get();
        // Runs after setup so that services the screen started get their intents and the looper
        // settles before the views are read.
        services.run();
        View decor = activity.getWindow().getDecorView();
        System.out.println("Screen: " + activity.getClass().getSimpleName());
        printTexts(decor);
        // Sized from the decor view that setup laid out; createBitmap throws if either size is 0.
        Bitmap bitmap = Bitmap.createBitmap(decor.getWidth(), decor.getHeight(), Bitmap.Config.ARGB_8888);
        decor.draw(new Canvas(bitmap));
        try (FileOutputStream out = new FileOutputStream("target/screenshot.png")) {
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        System.out.println("Screenshot: target/screenshot.png");
    }

    private static void printTexts(View view) {
        // Returning here skips invisible and gone views together with all their children.
        if (view.getVisibility() != View.VISIBLE) {
            return;
        }
        if (view instanceof TextView && ((TextView) view).getText().length() > 0) {
            System.out.println("  " + ((TextView) view).getText());
        }
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                printTexts(((ViewGroup) view).getChildAt(i));
            }
        }
    }
}
