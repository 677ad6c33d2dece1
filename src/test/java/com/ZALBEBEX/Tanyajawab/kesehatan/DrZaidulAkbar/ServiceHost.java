package com.ZALBEBEX.Tanyajawab.kesehatan.DrZaidulAkbar;

import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.IntentService;
import android.app.Service;
import android.content.ComponentName;
import android.content.Intent;
import android.content.ServiceConnection;
import android.os.IBinder;
import android.os.Looper;

import org.robolectric.Robolectric;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowInstrumentation;

import java.lang.reflect.Field;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;

/**
 * Plays Android's part for the app's services under Robolectric, which runs none by itself: the
 * screens' bindService gets AudioService (and, for its START intent, AudioCacheService)
 * as itself, and each service
 * started gets its intent, one instance per service class as in a process of its own (so the cache
 * registry starts empty). As on Android, a cache service that is only bound ends when its last
 * connection is unbound, and the next binding gets a new one.
 */
class ServiceHost {
    private static final String CACHE_START = "com.example.healthqa.AudioCache.action.START";
    final AudioService audio;
    AudioCacheService cache;
    private final Application app;
    private final Map<Class<?>, Service> services = new HashMap<>();
    private IBinder cacheBinder;
    private boolean cacheStarted;
    /** The connections bound to the cache service at the end of the last run. */
    private Set<ServiceConnection> cacheConnections = new HashSet<>();

    ServiceHost(Application app) {
        this.app = app;
        AudioCacheService.registerCacheMap("audio_cache.dat", null);
        audio = (AudioService) service(AudioService.class);
        shadowOf(app).setComponentNameAndServiceForBindService(new ComponentName(app, AudioService.class),
                audio.onBind(null));
        bindCache();
    }

    /** The screens bind the cache service with its START intent: the binding hands on a new one. */
    private void bindCache() {
        cache = (AudioCacheService) service(AudioCacheService.class);
        cacheBinder = cache.onBind(null);
        shadowOf(app).setComponentNameAndServiceForBindServiceForIntent(
                new Intent(CACHE_START, null, app, AudioCacheService.class),
                new ComponentName(app, AudioCacheService.class), cacheBinder);
    }

    /** The connections bound now that were handed the cache service, by Robolectric's own record. */
    private Set<ServiceConnection> cacheConnections() {
        try {
            Field given = ShadowInstrumentation.class.getDeclaredField("serviceConnectionDataForServiceConnection");
            given.setAccessible(true);
            Map<?, ?> data = (Map<?, ?>) given.get(Shadow.extract(ShadowInstrumentation.getInstrumentation()));
            Field binder = Class.forName(ShadowInstrumentation.class.getName() + "$ServiceConnectionDataWrapper")
                    .getField("binderForBindService");
            binder.setAccessible(true);
            Set<ServiceConnection> connections = new HashSet<>();
            for (ServiceConnection connection : shadowOf(app).getBoundServiceConnections()) {
                Object wrapper = data.get(connection);
                if (wrapper != null && binder.get(wrapper) == cacheBinder) {
                    connections.add(connection);
                }
            }
            return connections;
        } catch (ReflectiveOperationException e) {
            throw new AssertionError(e);
        }
    }

    private Service service(Class<? extends Service> type) {
        return services.computeIfAbsent(type, key -> Robolectric.buildService(type).create().get());
    }

    /** Runs the main looper and hands out the started services' intents until none is left. */
    void run() {
        try {
            shadowOf(Looper.getMainLooper()).idle();
            // Robolectric lists a binding's intent among the started ones: as many START intents as
            // there are new bindings start nothing
            int bindings = 0;
            for (ServiceConnection connection : cacheConnections()) {
                bindings += cacheConnections.contains(connection) ? 0 : 1;
            }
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
                    if (type == AudioCacheService.class && bindings > 0 && CACHE_START.equals(intent.getAction())) {
                        bindings--;
                    } else if (type == AudioCacheService.class) {
                        cacheStarted = true;
                    }
                }
            } while (intent != null);
            Set<ServiceConnection> bound = cacheConnections();
            if (!cacheConnections.isEmpty() && bound.isEmpty() && !cacheStarted) {
                services.remove(AudioCacheService.class).onDestroy();
                bindCache();
            }
            cacheConnections = bound;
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
