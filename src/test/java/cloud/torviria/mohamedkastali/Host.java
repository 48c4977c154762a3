package cloud.torviria.mohamedkastali;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.app.IntentService;
import android.app.Service;
import android.content.ComponentName;
import android.content.Intent;
import android.os.Looper;

import com.sun.net.httpserver.HttpServer;

import java.io.File;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.nio.file.Files;
import java.util.HashMap;
import java.util.Map;
import java.util.function.Predicate;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;

/**
 * Plays the Android system's part for the app under Robolectric: it keeps one instance of each
 * service the app starts or binds, hands it the started intents, and runs each IntentService's
 * work on the calling thread.
 */
final class Host {
    /**
     * Static, so one instance per class is kept across calls until the application changes.
     */
    private static final Map<Class<?>, ServiceController<?>> running = new HashMap<>();
    private static Application app;

    private Host() {
    }

    /** The running instance of a service, created (and made bindable) on first use. */
    @SuppressWarnings("unchecked")
    static <T extends Service> T service(Class<T> cls) {
        // Robolectric gives each test a new Application; controllers of the previous one are
        // dropped.
        if (app != RuntimeEnvironment.getApplication()) {
            app = RuntimeEnvironment.getApplication();
            running.clear();
        }
        ServiceController<?> controller = running.get(cls);
        if (controller == null) {
            Intent intent = new Intent(app, cls);
            // Created with the same intent that onBind receives below.
            controller = Robolectric.buildService(cls, intent).create();
            running.put(cls, controller);
            // Robolectric connects a bind by the intent's action and component: the app binds with
            // its START and PLAY intents.
            for (String action : new String[] {"audio.action.START", "audio.action.PLAY", "AudioCache.action.START"}) {
                // All three actions are registered for every service class, whichever action that
                // class really serves.
                shadowOf(app).setComponentNameAndServiceForBindServiceForIntent(
                        new Intent("cloud.torviria.mohamedkastali." + action).setClass(app, cls),
                        new ComponentName(app, cls), controller.get().onBind(intent));
            }
        }
        return (T) controller.get();
    }

    /**
     * Starts a screen as the launcher does, with the services it binds ready to connect, and runs
     * what it starts.
     */
    static <T extends Activity> T launch(Class<T> cls, Intent intent) {
        // Services exist before the activity is set up, so binds made during setup connect at
        // once.
        service(AudioCacheService.class);
        service(AudioService.class);
        T activity = Robolectric.buildActivity(cls, intent).setup().get();
        run();
        return activity;
    }

    /** Runs every intent the app has started, and delivers what they post, until none is left. */
    @SuppressWarnings({"unchecked", "rawtypes"})
    static void run() {
        // Start ids count from 1 within one call.
        int startId = 0;
        while (true) {
            // Idling first queues intents started by posted work before the queue is polled.
            shadowOf(Looper.getMainLooper()).idle();
            Intent intent = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedService();
            if (intent == null) {
                return;
            }
            Class cls;
            try {
                cls = Class.forName(intent.getComponent().getClassName());
            } catch (ClassNotFoundException e) {
                throw new IllegalStateException(e);
            }
            if (IntentService.class.isAssignableFrom(cls)) {
                // Each intent gets a new instance, handled on this thread and destroyed at once.
                Robolectric.buildIntentService(cls, intent).create().handleIntent().destroy();
            } else {
                service(cls);
                // Other services keep the single instance that bindings also reach.
                running.get(cls).withIntent(intent).startCommand(0, ++startId);
            }
        }
    }

    /**
     * Serves the repo's www/ folder on 127.0.0.1 at the port the app's arrays name; a path that
     * missing accepts answers 404.
     */
    static HttpServer serveWww(Predicate<String> missing) throws IOException {
        // Fixed port: a server still bound from an earlier test makes create throw.
        HttpServer server = HttpServer.create(new InetSocketAddress("127.0.0.1", 8765), 0);
        server.createContext("/", exchange -> {
            String path = exchange.getRequestURI().getPath();
            File file = new File("www" + path);
            // missing answers 404 even for a file that exists.
            boolean found = file.isFile() && !missing.test(path);
            // A length of -1 tells HttpServer to send no body.
            exchange.sendResponseHeaders(found ? 200 : 404, found ? file.length() : -1);
            try (OutputStream out = exchange.getResponseBody()) {
                if (found) {
                    Files.copy(file.toPath(), out);
                }
            }
        });
        server.start();
        return server;
    }
}
