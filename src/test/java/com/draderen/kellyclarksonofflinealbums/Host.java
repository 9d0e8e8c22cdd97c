package com.draderen.kellyclarksonofflinealbums;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.app.IntentService;
import android.app.Service;
import android.content.ComponentName;
import android.content.Intent;
import android.os.Looper;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowService;
import org.robolectric.util.ReflectionHelpers;

import java.io.File;
import java.io.IOException;
import java.net.Socket;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.function.BooleanSupplier;

/**
 * Robolectric as the app's host, as the system would be on a device: it runs the services that the
 * app starts, stops those that stop themselves, binds AudioCacheService for the album screens, and
 * serves the album tracks from the stand-in audio host (stubs/audio-host/serve).
 */
final class Host {

    static final List<Class<? extends AlbumActivity>> SCREENS = List.of(Audio471013.class, Audio472452.class,
            Audio472455.class, Audio472457.class, Audio472459.class, Audio472461.class);
    static final String AUDIO_HOST = "http://localhost:8471/";

    final Application app = RuntimeEnvironment.getApplication();
    private final Map<String, ServiceController<? extends Service>> running = new HashMap<>();
    private final List<ActivityController<?>> screens = new ArrayList<>();
    private ServiceController<AudioCacheService> cacheService;
    private int startId;

    Host() {
        startAudioHost();
        newProcess();
        newCacheService();
    }

    /** Forgets what the app kept in memory and in its cache folder, as a new process would find it. */
    void newProcess() {
        ReflectionHelpers.setStaticField(AudioCacheService.class, "cacheMaps", null);
        for (File file : listFiles(new File(AudioCacheMap.EMPTY.getCacheDir()))) {
            file.delete();
        }
    }

    /** Ends the running AudioCacheService, if any, and makes the one that the screens bind next. */
    AudioCacheService newCacheService() {
        if (cacheService != null) {
            cacheService.destroy();
            run();
        }
        cacheService = Robolectric.buildService(AudioCacheService.class).create();
        running.put(AudioCacheService.class.getName(), cacheService);
        shadowOf(app).setComponentNameAndServiceForBindService(new ComponentName(app, AudioCacheService.class),
                cacheService.get().onBind(null));
        return cacheService.get();
    }

    <T extends Activity> T open(Class<T> screen) {
        ActivityController<T> controller = Robolectric.buildActivity(screen).setup();
        screens.add(controller);
        run();
        return controller.get();
    }

    void closeScreens() {
        for (ActivityController<?> screen : screens) {
            screen.pause().stop().destroy();
        }
        screens.clear();
        run();
    }

    /** Runs what the app has started until all is quiet. */
    void run() {
        until(() -> false, 300);
    }

    /** Runs what the app has started until the condition holds, or all has been quiet for quietMillis. */
    void until(BooleanSupplier condition, long quietMillis) {
        long quietSince = System.currentTimeMillis();
        long deadline = quietSince + 20000;
        while (!condition.getAsBoolean()) {
            shadowOf(Looper.getMainLooper()).idle();
            Intent next = shadowOf(app).getNextStartedService();
            if (next != null) {
                start(next);
                quietSince = System.currentTimeMillis();
            } else if (!allIdle()) {
                quietSince = System.currentTimeMillis();
            } else if (System.currentTimeMillis() - quietSince > quietMillis) {
                return;
            }
            if (System.currentTimeMillis() > deadline) {
                throw new AssertionError("the app did not settle");
            }
            pause(5);
        }
    }

    private void start(Intent intent) {
        String name = intent.getComponent().getClassName();
        if (intent.getAction() == null && name.equals(AudioCacheService.class.getName())) {
            return; // a screen's bind, which Robolectric lists with the started services
        }
        ServiceController<? extends Service> controller = running.get(name);
        if (controller == null) {
            try {
                controller = Robolectric.buildService(Class.forName(name).asSubclass(Service.class), intent).create();
            } catch (ClassNotFoundException e) {
                throw new AssertionError(e);
            }
            running.put(name, controller);
        }
        ShadowService service = shadowOf(controller.get());
        ReflectionHelpers.setField(service, "selfStopped", false);
        ReflectionHelpers.setField(service, "stopSelfId", 0);
        controller.withIntent(intent).startCommand(0, ++startId);
        // stopSelf() in onStartCommand stops the service at once, dropping what it has queued.
        if (service.isStoppedBySelf() && ReflectionHelpers.<Integer>getField(service, "stopSelfId") == 0) {
            stop(name);
        }
    }

    private void stop(String name) {
        running.remove(name).destroy();
    }

    /** Whether every IntentService waits for work; a plain service that stopped itself is ended here. */
    private boolean allIdle() {
        for (Map.Entry<String, ServiceController<? extends Service>> entry : new ArrayList<>(running.entrySet())) {
            Service service = entry.getValue().get();
            if (service instanceof IntentService) {
                Looper looper = ReflectionHelpers.getField(service, "mServiceLooper");
                if (!shadowOf(looper).isIdle()) {
                    return false;
                }
            } else if (shadowOf(service).isStoppedBySelf()) {
                stop(entry.getKey());
            }
        }
        return true;
    }

    @SuppressWarnings("unchecked")
    <T extends Service> T service(Class<T> type) {
        ServiceController<? extends Service> controller = running.get(type.getName());
        return controller != null ? (T) controller.get() : null;
    }

    static File[] listFiles(File folder) {
        File[] files = folder.listFiles();
        return files != null ? files : new File[0];
    }

    static void pause(long millis) {
        try {
            Thread.sleep(millis);
        } catch (InterruptedException e) {
            throw new AssertionError(e);
        }
    }

    private static synchronized void startAudioHost() {
        if (isServing()) {
            return;
        }
        try {
            Process audioHost = new ProcessBuilder("stubs/audio-host/serve", "8471")
                    .redirectErrorStream(true).redirectOutput(ProcessBuilder.Redirect.DISCARD).start();
            Runtime.getRuntime().addShutdownHook(new Thread(audioHost::destroy));
        } catch (IOException e) {
            throw new AssertionError("can't start stubs/audio-host/serve", e);
        }
        for (int i = 0; i < 100 && !isServing(); i++) {
            pause(50);
        }
    }

    private static boolean isServing() {
        try (Socket socket = new Socket("localhost", 8471)) {
            return true;
        } catch (IOException e) {
            return false;
        }
    }
}
