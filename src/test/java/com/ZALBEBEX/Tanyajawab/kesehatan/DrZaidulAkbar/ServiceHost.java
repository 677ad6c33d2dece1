package com.ZALBEBEX.Tanyajawab.kesehatan.DrZaidulAkbar;

import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.IntentService;
import android.content.ComponentName;
import android.content.Intent;
import android.os.Looper;

import org.robolectric.Robolectric;

/**
 * Plays Android's part for the app's services under Robolectric, which runs none by itself: the
 * screens' bindService gets AudioService as itself, and each service started gets its intent.
 */
class ServiceHost {
    final AudioService audio;
    private final Application app;

    ServiceHost(Application app) {
        this.app = app;
        audio = Robolectric.buildService(AudioService.class).create().get();
        shadowOf(app).setComponentNameAndServiceForBindService(new ComponentName(app, AudioService.class),
                audio.onBind(null));
    }

    /** Runs the main looper and hands out the started services' intents until none is left. */
    void run() {
        try {
            Intent intent;
            do {
                shadowOf(Looper.getMainLooper()).idle();
                intent = shadowOf(app).getNextStartedService();
                if (intent != null && intent.getComponent().getClassName().equals(AudioService.class.getName())) {
                    audio.onStartCommand(intent, 0, 1);
                } else if (intent != null) {
                    Robolectric.buildIntentService(Class.forName(intent.getComponent().getClassName())
                            .asSubclass(IntentService.class), intent).create().handleIntent().destroy();
                }
            } while (intent != null);
        } catch (ClassNotFoundException e) {
            throw new AssertionError(e);
        }
    }
}
