/*
 * Runs the app's services under Robolectric the way the system would. Each new Host starts the
 * audio host process if nothing serves port 8471, then clears local broadcast receivers, the cache
 * folder and the in-memory cache maps, and builds a fresh AudioCacheService bound for the screens.
 * Tests open screens, call services or start intents, then call run, runFor or until. These idle
 * the main looper, start each queued service intent, and end the services that stopped themselves,
 * until the condition holds or all is quiet. started logs every start, and record collects local
 * broadcasts.
 */
package com.draderen.kellyclarksonofflinealbums;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.app.IntentService;
import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Looper;
import android.support.v4.content.LocalBroadcastManager;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowService;
import org.robolectric.util.ReflectionHelpers;

import java.io.BufferedReader;
import java.io.File;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.CountDownLatch;
import java.util.function.BooleanSupplier;

/**
 * Robolectric as the app's host, as the system would be on a device: it runs the services that the
 * app starts, stops those that stop themselves, binds AudioCacheService for the album screens, and
 * serves the album tracks from the stand-in audio host (stubs/audio-host/serve).
 */
final class Host {

    /**
     * The album screens that AlbumScreensTest walks through, all subclasses of AlbumActivity.
     */
    static final List<Class<? extends AlbumActivity>> SCREENS = List.of(Audio471013.class, Audio472452.class,
            Audio472455.class, Audio472457.class, Audio472459.class, Audio472461.class);
    /**
     * Base url of the process that startAudioHost launches on port 8471.
     */
    static final String AUDIO_HOST = "http://localhost:8471/";

    final Application app = RuntimeEnvironment.getApplication();
    /**
     * Live service controllers keyed by class name; start reuses a running one, so later starts
     * reach the same instance, and stop removes it.
     */
    private final Map<String, ServiceController<? extends Service>> running = new HashMap<>();
    /**
     * The start id last given to each service, compared with its stopSelf id to tell whether an
     * IntentService stopped after its final start.
     */
    private final Map<String, Integer> lastStartIds = new HashMap<>();
    private final List<ActivityController<?>> screens = new ArrayList<>();
    /** What the app started, in order: each intent's action, else its service's name. */
    final List<String> started = new ArrayList<>();
    private ServiceController<AudioCacheService> cacheService;
    /**
     * One counter for the start ids of all services, never reset during a Host's life.
     */
    private int startId;

    Host() {
        startAudioHost();
        // Each test is a new process: no receivers left from the one before.
        ReflectionHelpers.setStaticField(LocalBroadcastManager.class, "mInstance", null);
        // Deletes the files in AudioCacheMap.EMPTY's cache folder, so no cache file is left from
        // an earlier test; a missing folder gives an empty list.
        for (File file : listFiles(new File(AudioCacheMap.EMPTY.getCacheDir()))) {
            file.delete();
        }
        newProcess();
        // The device plays any source, each for a second.
        ShadowMediaPlayer.setMediaInfoProvider(source -> new ShadowMediaPlayer.MediaInfo(1000, 0));
        // Built after the process reset, so the new service starts with no maps in memory.
        newCacheService();
    }

    /** Forgets the cache maps that the app kept in memory, as a new process would. */
    void newProcess() {
        ReflectionHelpers.setStaticField(AudioCacheService.class, "cacheMaps", null);
    }

    /** Ends the running AudioCacheService, if any, and makes the one that the screens bind next. */
    AudioCacheService newCacheService() {
        if (cacheService != null) {
            // The old service is destroyed and then run until quiet, so the work it started ends
            // before the new one exists.
            cacheService.destroy();
            run();
        }
        cacheService = Robolectric.buildService(AudioCacheService.class).create();
        running.put(AudioCacheService.class.getName(), cacheService);
        // Screens opened from now on bind to the new service and get the binder that its
        // onBind(null) returned.
        shadowOf(app).setComponentNameAndServiceForBindService(new ComponentName(app, AudioCacheService.class),
                cacheService.get().onBind(null));
        return cacheService.get();
    }

    <T extends Activity> T open(Class<T> screen) {
        // setup() takes the screen through create, start and resume; run then lets the services it
        // started do their work.
        ActivityController<T> controller = Robolectric.buildActivity(screen).setup();
        screens.add(controller);
        run();
        return controller.get();
    }

    void closeScreens() {
        for (ActivityController<?> screen : screens) {
            // Each screen goes through pause, stop and destroy; run then lets the services settle
            // after the unbinds.
            screen.pause().stop().destroy();
        }
        screens.clear();
        run();
    }

    /** Runs what the app has started until all is quiet. */
    void run() {
        // The condition never holds, so this returns only after 300 ms of quiet, or throws at the
        // 20 s deadline.
        until(() -> false, 300);
    }

    /** Runs what the app starts for the given time, busy or not. */
    void runFor(long millis) {
        long end = System.currentTimeMillis() + millis;
        // With a quiet time of Long.MAX_VALUE, this returns only once the time has passed; millis
        // must stay under the 20 s deadline or until throws.
        until(() -> System.currentTimeMillis() > end, Long.MAX_VALUE);
    }

    /** Runs what the app has started until the condition holds, or all has been quiet for quietMillis. */
    void until(BooleanSupplier condition, long quietMillis) {
        // quietSince is reset each time a service starts or some IntentService is busy; the
        // deadline stays fixed at 20 s from the call.
        long quietSince = System.currentTimeMillis();
        long deadline = quietSince + 20000;
        while (!condition.getAsBoolean()) {
            // Runs the main looper's tasks first, which may queue service starts or deliver
            // broadcasts.
            shadowOf(Looper.getMainLooper()).idle();
            // Takes one queued start per pass, in the order the app made them.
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
            // Sleeps 5 ms between passes so that IntentService worker threads and socket reads can
            // move on.
            pause(5);
        }
    }

    private void start(Intent intent) {
        String name = intent.getComponent().getClassName();
        // Only action-less intents for AudioCacheService are skipped; that service is built and
        // bound in newCacheService.
        if (intent.getAction() == null && name.equals(AudioCacheService.class.getName())) {
            return; // a screen's bind, which Robolectric lists with the started services
        }
        // Logs the action, or else the simple class name, such as FileDownloader.
        started.add(intent.getAction() != null ? intent.getAction() : name.substring(name.lastIndexOf('.') + 1));
        ServiceController<? extends Service> controller = running.get(name);
        // A service that is not running is built with this intent and created; a running one gets
        // the start on the same instance.
        if (controller == null) {
            try {
                controller = Robolectric.buildService(Class.forName(name).asSubclass(Service.class), intent).create();
            } catch (ClassNotFoundException e) {
                throw new AssertionError(e);
            }
            running.put(name, controller);
        }
        ShadowService service = shadowOf(controller.get());
        // Clears the stop state the shadow kept from the last start, so isStoppedBySelf and
        // stopSelfId describe this start only.
        ReflectionHelpers.setField(service, "selfStopped", false);
        ReflectionHelpers.setField(service, "stopSelfId", 0);
        // Each start gets the next id, stored so that allIdle can match it against a stopSelf(id).
        lastStartIds.put(name, ++startId);
        controller.withIntent(intent).startCommand(0, startId);
        // stopSelf() in onStartCommand stops the service at once, dropping what it has queued.
        if (service.isStoppedBySelf() && ReflectionHelpers.<Integer>getField(service, "stopSelfId") == 0) {
            stop(name);
        }
    }

    private void stop(String name) {
        // Destroys the controller, which runs onDestroy, and forgets it, so the next start builds
        // a new instance.
        running.remove(name).destroy();
    }

    /**
     * Whether every IntentService waits for work. A service that stopped itself, an IntentService
     * after its last start, is ended here.
     */
    private boolean allIdle() {
        boolean idle = true;
        // Loops over a copy, because stop removes entries from running.
        for (Map.Entry<String, ServiceController<? extends Service>> entry : new ArrayList<>(running.entrySet())) {
            ShadowService service = shadowOf(entry.getValue().get());
            if (entry.getValue().get() instanceof IntentService) {
                // The IntentService's private worker looper; work still queued there means it is
                // busy.
                Looper looper = ReflectionHelpers.getField(entry.getValue().get(), "mServiceLooper");
                if (!shadowOf(looper).isIdle()) {
                    idle = false;
                } else if (service.isStoppedBySelf()
                        && lastStartIds.get(entry.getKey()).equals(ReflectionHelpers.getField(service, "stopSelfId"))) {
                    // It stopped itself with the id of its last start, so no later start is
                    // waiting and it is ended.
                    stop(entry.getKey());
                }
            } else if (service.isStoppedBySelf()) {
                // Services of any other kind end as soon as they stop themselves.
                stop(entry.getKey());
            }
        }
        return idle;
    }

    /** Collects the local broadcasts of the given actions, from now on. */
    List<Intent> record(String... actions) {
        // The list fills as broadcasts are delivered on the main looper, so read it after run or
        // until.
        List<Intent> received = new ArrayList<>();
        IntentFilter filter = new IntentFilter();
        for (String action : actions) {
            filter.addAction(action);
        }
        // An intent matches only if the filter has each of its categories, so adding DEFAULT lets
        // broadcasts that carry it match too.
        filter.addCategory(Intent.CATEGORY_DEFAULT);
        LocalBroadcastManager.getInstance(app).registerReceiver(new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                received.add(intent);
            }
        }, filter);
        return received;
    }

    /** The id of the app's resource of that type and name, such as an album's arrays. */
    int resource(String type, String name) {
        // Returns 0 when no resource has that name and type.
        return app.getResources().getIdentifier(name, type, app.getPackageName());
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

    /**
     * Turns an interrupt into a test failure, so callers need no checked exception.
     */
    static void pause(long millis) {
        try {
            Thread.sleep(millis);
        } catch (InterruptedException e) {
            throw new AssertionError(e);
        }
    }

    /**
     * A track one byte longer than the fetcher's smallest step, whose host sends 4 bytes and holds
     * back the rest until released: a download under way for as long as a test needs, cut short by a
     * cancel. Once released, it sends later requests whole.
     */
    static final class HeldTrack implements AutoCloseable {
        static final int LENGTH = 2097153;
        /**
         * Port 0 takes any free port, with a backlog of 1, bound to loopback only.
         */
        private final ServerSocket server = new ServerSocket(0, 1, InetAddress.getLoopbackAddress());
        private final CountDownLatch release = new CountDownLatch(1);
        /**
         * Set after server in field order, so the port it reads is already assigned.
         */
        final String url = "http://localhost:" + server.getLocalPort() + "/held.mp3";

        HeldTrack() throws IOException {
            // One thread answers connections one at a time with the same 200 response, until the
            // server is closed.
            Thread host = new Thread(() -> {
                while (!server.isClosed()) {
                    try (Socket socket = server.accept()) {
                        BufferedReader request = new BufferedReader(new InputStreamReader(socket.getInputStream(), StandardCharsets.US_ASCII));
                        // Reads the request's lines, without parsing them, up to the blank line
                        // that ends the headers.
                        while (!request.readLine().isEmpty()) {
                            // the request's headers
                        }
                        OutputStream out = socket.getOutputStream();
                        // Content-Length tells the client the full size, so it keeps reading until
                        // LENGTH bytes have come.
                        out.write(("HTTP/1.0 200 OK\r\nContent-Type: audio/mpeg\r\nContent-Length: " + LENGTH + "\r\n\r\n").getBytes(StandardCharsets.US_ASCII));
                        out.write(new byte[4]);
                        out.flush();
                        // Holds back the rest until release(); the latch then stays open, so every
                        // later request gets all the bytes at once.
                        release.await();
                        out.write(new byte[LENGTH - 4]);
                    } catch (IOException | InterruptedException e) {
                        // the download stopped, or the test is over
                    }
                }
            });
            // A daemon thread never keeps the JVM alive after the tests.
            host.setDaemon(true);
            host.start();
        }

        void release() {
            release.countDown();
        }

        @Override
        public void close() throws IOException {
            // Releasing first lets a held response finish, and closing the server then ends the
            // accept loop.
            release();
            server.close();
        }
    }

    /**
     * Synchronized and checked by connecting, so the serve script is launched only when no one
     * answers on 8471. It is destroyed at JVM shutdown, and this waits up to 100 × 50 ms, about 5
     * s, for it to accept connections.
     */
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
        // Serving means a TCP connection to localhost:8471 succeeds; the socket is closed again at
        // once.
        try (Socket socket = new Socket("localhost", 8471)) {
            return true;
        } catch (IOException e) {
            return false;
        }
    }
}
