/*
 * Resets the support library's broadcast manager, makes Robolectric's player give every source
 * 60000 ms of media unless it is in failing, marks external storage as mounted, and registers the
 * audio and cache services' binders for their actions. Each service class is created once and
 * kept, so binding and delivery reach the same instance. settle drives the main looper, delivers
 * each service start the app has queued, and watches AsyncTask's pool until nothing has happened
 * for 150 ms.
 */
package com.mivorio.dev746621.app857611;

import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.IntentService;
import android.app.Service;
import android.content.ComponentName;
import android.content.Intent;
import android.os.AsyncTask;
import android.os.Environment;
import android.os.Looper;
import android.support.v4.content.LocalBroadcastManager;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.util.DataSource;

import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.function.BooleanSupplier;

/**
 * Android's part that Robolectric leaves out: it creates the services the app starts or binds,
 * hands them their intents and connections, and stands in for the device's storage and player
 * (every source plays for a minute, but those listed as failing).
 */
final class Host {
    static final String P = "com.mivorio.dev746621.app857611.";

    final Application app = RuntimeEnvironment.getApplication();
    /**
     * The provider reads this set on every lookup, so sources added after construction fail too.
     */
    final Set<DataSource> failing = new HashSet<>();
    /**
     * One created service per class; the binders registered in the constructor come from these
     * same instances.
     */
    private final Map<Class<?>, Service> services = new LinkedHashMap<>();
    private int startId;

    Host() {
        // The support library's broadcast manager is a static of the app's process: a test starts
        // with none, as a new process would.
        try {
            Field instance = LocalBroadcastManager.class.getDeclaredField("mInstance");
            instance.setAccessible(true);
            // A null instance makes the next getInstance build a new manager, so receivers from an
            // earlier test stop getting broadcasts.
            instance.set(null, null);
        } catch (ReflectiveOperationException e) {
            throw new AssertionError(e);
        }
        // MediaInfo(60000, 0) gives a 60000 ms duration and no preparation delay; a null MediaInfo
        // marks the source as unplayable.
        ShadowMediaPlayer.setMediaInfoProvider(source -> failing.contains(source) ? null : new ShadowMediaPlayer.MediaInfo(60000, 0));
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        bindable(AudioService.class, P + "audio.action.START", P + "audio.action.PLAY");
        bindable(AudioCacheService.class, P + "AudioCache.action.START");
    }

    @SuppressWarnings("unchecked")
    <T extends Service> T service(Class<T> serviceClass) {
        return (T) services.computeIfAbsent(serviceClass, c -> Robolectric.buildService(serviceClass).create().get());
    }

    /**
     * Registers, for each action, the binder that a bindService intent of that action and class
     * should receive, taken from the kept instance's onBind.
     */
    private void bindable(Class<? extends Service> serviceClass, String... actions) {
        for (String action : actions) {
            Intent intent = new Intent(action, null, app, serviceClass);
            shadowOf(app).setComponentNameAndServiceForBindServiceForIntent(intent,
                    new ComponentName(app, serviceClass), service(serviceClass).onBind(intent));
        }
    }

    /** Hands a started service its intent; an IntentService handles it at once, as its worker would. */
    void deliver(Intent intent) {
        try {
            Service service = service(Class.forName(intent.getComponent().getClassName()).asSubclass(Service.class));
            // An IntentService's intent is handled synchronously through reflection, except
            // actions ending in ".CANCEL", which go through onStartCommand. A null action becomes
            // the text "null" and so never counts as a cancel.
            if ((service instanceof IntentService) && !String.valueOf(intent.getAction()).endsWith(".CANCEL")) {
                Method onHandleIntent = IntentService.class.getDeclaredMethod("onHandleIntent", Intent.class);
                onHandleIntent.setAccessible(true);
                onHandleIntent.invoke(service, intent);
            } else {
                service.onStartCommand(intent, 0, ++startId);
            }
        } catch (ReflectiveOperationException e) {
            throw new AssertionError(e);
        }
    }

    /** Runs the main looper until the condition holds, for at most 20 s. */
    static void until(BooleanSupplier condition) {
        long end = System.currentTimeMillis() + 20000;
        while (!condition.getAsBoolean()) {
            if (System.currentTimeMillis() > end) {
                throw new AssertionError("timed out");
            }
            shadowOf(Looper.getMainLooper()).idle();
            try {
                Thread.sleep(10);
            } catch (InterruptedException e) {
                throw new AssertionError(e);
            }
        }
    }

    /**
     * Runs the main looper, the services started meanwhile and the app's background tasks until
     * the app waits on nothing.
     */
    void settle() {
        // The app's AsyncTasks run on this pool, so its active count and queue show whether
        // background work is still pending.
        ThreadPoolExecutor tasks = (ThreadPoolExecutor) AsyncTask.THREAD_POOL_EXECUTOR;
        long quietSince = System.currentTimeMillis();
        // Each delivered start, and each check that finds the pool busy, restarts the 150 ms
        // window. A task that starts a service therefore keeps settle running.
        while (System.currentTimeMillis() - quietSince < 150) {
            shadowOf(Looper.getMainLooper()).idle();
            Intent started = shadowOf(app).getNextStartedService();
            if (started != null) {
                deliver(started);
                quietSince = System.currentTimeMillis();
            } else {
                if ((tasks.getActiveCount() > 0) || !tasks.getQueue().isEmpty()) {
                    quietSince = System.currentTimeMillis();
                }
                try {
                    Thread.sleep(20);
                } catch (InterruptedException e) {
                    throw new AssertionError(e);
                }
            }
        }
    }
}
