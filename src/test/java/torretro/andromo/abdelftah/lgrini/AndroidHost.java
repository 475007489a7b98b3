/*
 * A JUnit test that parses a step script and drives the app's services through Robolectric
 * controllers. After each step, settle alternates pump with busy until nothing happens. pump
 * delivers queued startService intents and recorded stopSelf calls and prints new broadcasts; busy
 * watches IntentService workers and the AsyncTask pool. running keeps one controller per service
 * class, and lastStartIds lets stopSelf(int) follow Android's newest-start rule.
 */
package torretro.andromo.abdelftah.lgrini;

import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.IntentService;
import android.app.Service;
import android.content.Intent;
import android.os.AsyncTask;
import android.os.IBinder;
import android.os.Looper;
import android.os.Parcel;

import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Queue;
import java.util.TreeSet;
import java.util.concurrent.ConcurrentLinkedQueue;
import java.util.concurrent.ThreadPoolExecutor;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.RealObject;
import org.robolectric.shadows.ShadowService;
import org.robolectric.util.ReflectionHelpers;

/**
 * The start. Android is the host of this app's services; here Robolectric plays that part, and this
 * class hands it the intents a user gives:
 *
 *   mvn -q test -Dtest=AndroidHost -Dsteps="STEP; STEP; ..."
 *
 * start SERVICE ACTION [--es|--ei|--el|--ez KEY VALUE]...   hands that intent to the service as
 *     startService does (--ei also takes @array/NAME, an id of the app's resources);
 * call SERVICE METHOD [ARG]...   binds the service (onBind, LocalBinder), calls that public method
 *     and prints what it returns;
 * playlist ID NAME TITLE   sets the loaded playlist, as the app's playlist screen would.
 *
 * After each step it runs until quiet: the services that the services start are handed their
 * intents, a service that stopped itself is destroyed, IntentService workers and AsyncTasks finish,
 * broadcasts reach their receivers, and each broadcast sent is printed. A worker that stays busy
 * with nothing sent for QUIET_MILLIS counts as quiet. At the end the running services are destroyed.
 */
@RunWith(RobolectricTestRunner.class)
public class AndroidHost {
    /**
     * Each wait step in settle is 10 ms, so this allows 300 idle polls while workers are busy.
     */
    private static final long QUIET_MILLIS = 3000;
    /**
     * Turns a step's short service name into a class name, e.g. FileDownloader becomes
     * torretro.andromo.abdelftah.lgrini.FileDownloader.
     */
    private static final String PACKAGE = "torretro.andromo.abdelftah.lgrini.";

    // stopSelf calls: the service and its start id, -1 for stopSelf()
    private static final Queue<Object[]> STOPS = new ConcurrentLinkedQueue<>();

    /**
     * Android's part in stopSelf: the host destroys a service that stopped itself for its last start.
     */
    @Implements(Service.class)
    public static class StopShadow extends ShadowService {
        @RealObject
        private Service service;

        @Implementation
        protected void stopSelf() {
            // Recorded rather than acted on, because IntentService calls stopSelf from its worker
            // thread; pump applies the stop on the test thread, hence the concurrent queue.
            STOPS.add(new Object[] {service, -1});
        }

        @Implementation
        protected void stopSelf(int startId) {
            STOPS.add(new Object[] {service, startId});
        }
    }

    /** StopShadow for IntentService, which has a shadow of its own. */
    @Implements(IntentService.class)
    public static class IntentStopShadow extends StopShadow {
    }

    private final Application app = RuntimeEnvironment.getApplication();
    /**
     * Insertion order decides which service stop destroys first; there is at most one controller
     * per class, as Android keeps one instance per service.
     */
    private final Map<Class<?>, ServiceController<? extends Service>> running = new LinkedHashMap<>();
    /**
     * The newest start id handed to each instance; stopSelf(id) destroys the service only when id
     * matches it.
     */
    private final Map<Service, Integer> lastStartIds = new HashMap<>();
    private final List<Thread> finishing = new ArrayList<>();
    /**
     * A single counter, so start ids keep rising across services and across restarts.
     */
    private int startId;
    private int printed;

    /** Every broadcast sent while this host ran, in order. */
    final List<Intent> broadcasts = new ArrayList<>();

    @Test
    public void start() {
        run(System.getProperty("steps", ""));
        stop();
    }

    /**
     * Runs one step, or several separated by ';', each until quiet.
     */
    void run(String steps) {
        for (String step : steps.split(";")) {
            // A blank step splits to a single empty word, which the last branch passes over
            // without error.
            String[] words = step.trim().split("\\s+");
            if ("start".equals(words[0])) {
                // Under Robolectric, startService only records the intent; the next pump creates
                // the service and delivers the intent.
                app.startService(intent(words));
            } else if ("call".equals(words[0])) {
                call(words[1], words[2], Arrays.copyOfRange(words, 3, words.length));
            } else if ("playlist".equals(words[0])) {
                Audio84639_PlaylistManager.setLoadedPlaylist(new PlaylistExpander(words[1], words[2]).setTitle(words[3]).build());
            } else if (!words[0].isEmpty()) {
                throw new IllegalArgumentException("unknown step: " + step);
            }
            settle();
        }
    }

    private Intent intent(String[] words) {
        // words[1] is the service's short class name and words[2] the action; extras follow as
        // triples from index 3, and an incomplete trailing triple is ignored.
        Intent intent = new Intent(words[2]).setClassName(app, PACKAGE + words[1]);
        for (int i = 3; i + 2 < words.length; i += 3) {
            String key = words[i + 1];
            String value = words[i + 2];
            switch (words[i]) {
                case "--es": intent.putExtra(key, value); break;
                // @array/NAME resolves through getIdentifier to the resource id, or 0 if no such
                // array exists; any other value must parse as an int.
                case "--ei": intent.putExtra(key, value.startsWith("@array/")
                        ? app.getResources().getIdentifier(value.substring(7), "array", app.getPackageName())
                        : Integer.parseInt(value)); break;
                case "--el": intent.putExtra(key, Long.parseLong(value)); break;
                case "--ez": intent.putExtra(key, Boolean.parseBoolean(value)); break;
                default: throw new IllegalArgumentException("unknown extra type: " + words[i]);
            }
        }
        return intent;
    }

    /**
     * Binds the service and calls its public method METHOD with ARGS, each read as the parameter's
     * type; prints and returns what it returns.
     */
    Object call(String serviceName, String methodName, String... args) {
        Service service = service(PACKAGE + serviceName);
        IBinder binder = service.onBind(new Intent().setClassName(app, PACKAGE + serviceName));
        // onBind is called directly on the instance; a LocalBinder leads to the AudioCacheService,
        // while any other binder or null makes the service itself the target.
        Object target = binder instanceof LocalBinder ? ((LocalBinder) binder).getService() : service;
        for (Method method : target.getClass().getMethods()) {
            Class<?>[] types = method.getParameterTypes();
            // The first public method with the right name and argument count wins; overloads with
            // the same count are not told apart.
            if (method.getName().equals(methodName) && types.length == args.length) {
                Object[] values = new Object[args.length];
                for (int i = 0; i < args.length; i++) {
                    // Only boolean and int parameters are converted; every other parameter type
                    // receives the raw string.
                    values[i] = types[i] == boolean.class ? Boolean.parseBoolean(args[i])
                            : types[i] == int.class ? Integer.parseInt(args[i]) : args[i];
                }
                Object result = ReflectionHelpers.callInstanceMethod(target, methodName,
                        ReflectionHelpers.ClassParameter.fromComponentLists(types, values));
                System.out.println(methodName + " -> " + result);
                settle();
                return result;
            }
        }
        throw new IllegalArgumentException("no public method " + methodName + " with " + args.length + " arguments");
    }

    /**
     * The running instance of the service, created as Android creates it on first use.
     */
    @SuppressWarnings("unchecked")
    Service service(String className) {
        try {
            Class<? extends Service> serviceClass = (Class<? extends Service>) Class.forName(className);
            ServiceController<? extends Service> controller = running.get(serviceClass);
            if (controller == null) {
                controller = Robolectric.buildService(serviceClass).create();
                running.put(serviceClass, controller);
            }
            return controller.get();
        } catch (ClassNotFoundException e) {
            throw new IllegalArgumentException("no service " + className, e);
        }
    }

    /**
     * Destroys the running services, as when the app goes, and runs until quiet after each.
     */
    void stop() {
        settle();
        // Destroying one service can make others stop or start, so the map is read again after
        // each settle until it is empty.
        while (!running.isEmpty()) {
            destroy(running.keySet().iterator().next());
            settle();
        }
    }

    private void destroy(Class<?> serviceClass) {
        // Removed first, so pump no longer delivers to the destroyed instance; a later start
        // builds a new one.
        Service service = running.remove(serviceClass).destroy().get();
        if (service instanceof IntentService) {
            // the worker ends its intent at hand, then its looper quits
            finishing.add(((Looper) ReflectionHelpers.getField(service, "mServiceLooper")).getThread());
        }
    }

    private void settle() {
        // quiet counts idle time in 10 ms steps and restarts at zero whenever pump did anything,
        // so settle returns at the first idle moment with no busy work, or after QUIET_MILLIS of
        // busy silence.
        for (long quiet = 0; quiet < QUIET_MILLIS; quiet += 10) {
            // busy is read first: what a finished worker posted is then in the pump's reach
            boolean busy = busy();
            if (pump()) {
                quiet = 0;
            } else if (!busy) {
                return;
            } else {
                try {
                    Thread.sleep(10);
                } catch (InterruptedException e) {
                    throw new IllegalStateException(e);
                }
            }
        }
    }

    private boolean busy() {
        finishing.removeIf(thread -> !thread.isAlive());
        ThreadPoolExecutor tasks = (ThreadPoolExecutor) AsyncTask.THREAD_POOL_EXECUTOR;
        // A completed count below the submitted count means an AsyncTask is still queued or
        // running; any running IntentService counts as busy until it is destroyed.
        return !finishing.isEmpty() || tasks.getCompletedTaskCount() < tasks.getTaskCount()
                || running.keySet().stream().anyMatch(IntentService.class::isAssignableFrom);
    }

    /**
     * Runs the main looper, hands on started services and stops, and prints new broadcasts.
     * Returns whether anything happened.
     */
    private boolean pump() {
        // isIdle is read before idle(), so tasks waiting on the main looper count as activity.
        boolean acted = !shadowOf(Looper.getMainLooper()).isIdle();
        shadowOf(Looper.getMainLooper()).idle();
        Intent started;
        // Each delivered start takes the next start id from the counter and is recorded as the
        // instance's newest.
        while ((started = shadowOf(app).getNextStartedService()) != null) {
            Service service = service(started.getComponent().getClassName());
            lastStartIds.put(service, ++startId);
            // startCommand calls onStartCommand on the test thread; for an IntentService, the
            // intent then moves on to its worker.
            running.get(service.getClass()).withIntent(parcelled(started)).startCommand(0, startId);
            acted = true;
        }
        Object[] stop;
        while ((stop = STOPS.poll()) != null) {
            ServiceController<? extends Service> controller = running.get(stop[0].getClass());
            int id = (Integer) stop[1];
            // A stop is applied only if that instance is still the running one and, for
            // stopSelf(int), only when the id is its newest start id; otherwise the service keeps
            // running, as on Android.
            if (controller != null && controller.get() == stop[0] && (id < 0 || id == lastStartIds.get(stop[0]))) {
                destroy(stop[0].getClass());
            }
            acted = true;
        }
        List<Intent> sent = shadowOf(app).getBroadcastIntents();
        for (; printed < sent.size(); printed++) {
            Intent intent = sent.get(printed);
            broadcasts.add(intent);
            StringBuilder line = new StringBuilder("broadcast ").append(intent.getAction());
            if (intent.getExtras() != null) {
                // Extras are printed sorted by key, so the output lines are stable from run to
                // run.
                for (String key : new TreeSet<>(intent.getExtras().keySet())) {
                    line.append(' ').append(key).append('=').append(intent.getExtras().get(key));
                }
            }
            System.out.println(line);
            acted = true;
        }
        return acted;
    }

    /**
     * The intent as the service receives it: Android parcels it on the way.
     */
    private Intent parcelled(Intent intent) {
        Parcel parcel = Parcel.obtain();
        try {
            intent.writeToParcel(parcel, 0);
            parcel.setDataPosition(0);
            Intent copy = Intent.CREATOR.createFromParcel(parcel);
            // Set so that app Parcelables such as AudioCacheMap can be unparcelled from the copy's
            // extras.
            copy.setExtrasClassLoader(getClass().getClassLoader());
            return copy;
        } finally {
            parcel.recycle();
        }
    }
}
