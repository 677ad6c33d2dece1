package com.ZALBEBEX.Tanyajawab.kesehatan.DrZaidulAkbar;

import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.IntentService;
import android.app.Service;
import android.content.ComponentName;
import android.content.Intent;
import android.os.Looper;

import org.robolectric.Robolectric;

import java.util.HashMap;
import java.util.Map;

/**
 * Plays Android's part for the app's services under Robolectric, which runs none by itself: the
 * screens' bindService gets AudioService (and, for its START intent, AudioCacheService)
 * as itself, and each service
 * started gets its intent, one instance per service class as in a process of its own (so the cache
 * registry starts empty).
 */
class ServiceHost {
    final AudioService audio;
    final AudioCacheService cache;
    private final Application app;
    private final Map<Class<?>, Service> services = new HashMap<>();

    ServiceHost(Application app) {
        this.app = app;
        AudioCacheService.registerCacheMap("audio_cache.dat", null);
        audio = (AudioService) service(AudioService.class);
        cache = (AudioCacheService) service(AudioCacheService.class);
        shadowOf(app).setComponentNameAndServiceForBindService(new ComponentName(app, AudioService.class),
                audio.onBind(null));
        // The screens bind the cache service with its START intent
        shadowOf(app).setComponentNameAndServiceForBindServiceForIntent(
                new Intent("com.example.healthqa.AudioCache.action.START", null, app, AudioCacheService.class),
                new ComponentName(app, AudioCacheService.class), cache.onBind(null));
    }

    private Service service(Class<? extends Service> type) {
        return services.computeIfAbsent(type, key -> Robolectric.buildService(type).create().get());
    }

    /** Runs the main looper and hands out the started services' intents until none is left. */
    void run() {
        try {
            Intent intent;
            do {
                shadowOf(Looper.getMainLooper()).idle();
                intent = shadowOf(app).getNextStartedService();
                Class<?> type = intent != null ? Class.forName(intent.getComponent().getClassName()) : null;
                if (type != null && IntentService.class.isAssignableFrom(type)) {
                    Robolectric.buildIntentService(type.asSubclass(IntentService.class), intent)
                            .create().handleIntent().destroy();
                } else if (type != null) {
                    service(type.asSubclass(Service.class)).onStartCommand(intent, 0, 1);
                }
            } while (intent != null);
        } catch (ClassNotFoundException e) {
            throw new AssertionError(e);
        }
    }

    /** Ends the services, so that their receivers leave the app-wide LocalBroadcastManager. */
    void stop() {
        for (Service service : services.values()) {
            service.onDestroy();
        }
    }
}
