/*
 * Drives the app under Robolectric the way a device and its user would, so tests can run it end to
 * end against a local backend on 127.0.0.1. One static Backend is shared by every AppHost and is
 * replaced whole by startBackend, while each AppHost keeps its own back stack of activity
 * controllers, which launch and idle push, pop and drive through their lifecycle. idle is the core
 * loop: it drains the main looper, runs started IntentServices, launches started activities and
 * destroys finished ones until a pass changes nothing. pump, settle and advance wrap idle with the
 * looper clock and wall time, and resetStatics clears static state between tests after
 * stopBackend.
 */
package com.lanvetix.landabex.host;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.app.IntentService;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.pm.ResolveInfo;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Looper;
import android.support.v4.content.LocalBroadcastManager;
import android.webkit.CookieManager;
import android.webkit.WebView;

import com.google.android.gms.location.Geofence;
import com.google.android.gms.location.LocationListener;
import com.google.android.gms.location.LocationServices;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowNetworkInfo;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.lang.reflect.Field;
import java.lang.reflect.Modifier;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Collection;
import java.util.List;
import java.util.Map;
import java.util.function.BooleanSupplier;
import java.util.stream.Stream;

import backend.Backend;

/**
 * Plays the host's part for the app under Robolectric, as a device and its user would: the backend
 * stand-in on 127.0.0.1, the activities and IntentServices the app starts, the main looper and the
 * clock, and the web engine's side of a page (fetching it with the web view's cookies and telling
 * the web view's client that it finished).
 */
public class AppHost {

    /**
     * Base of every backend URL the tests build; it gives no port, so it means port 80, the port
     * startBackend starts the backend on.
     */
    public static final String DOMAIN = "http://127.0.0.1";

    /**
     * The running backend, shared by all hosts; null when none runs.
     */
    private static Backend backend;

    /**
     * Back stack of started activities, bottom first; the last entry is the top, the one current
     * returns.
     */
    private final List<ActivityController<? extends Activity>> stack = new ArrayList<>();
    /** Intents the app handed to other apps (browser, dialer, settings, calendar, pickers). */
    public final List<Intent> outsideIntents = new ArrayList<>();

    public static Backend startBackend() throws IOException {
        // The default data folder is a path relative to the working directory.
        return startBackend("stubs/backend/data");
    }

    /** Starts the backend stand-in on a data folder of its own, in place of the running one. */
    public static Backend startBackend(String dataDir) throws IOException {
        // The old backend is stopped first, so only one runs at a time, since both would be
        // started on port 80.
        stopBackend();
        backend = new Backend(dataDir);
        backend.start(80);
        return backend;
    }

    public static void stopBackend() {
        // Does nothing when no backend runs, so it can be called twice or before any start.
        if (backend != null) {
            backend.stop();
            backend = null;
        }
    }

    public static Application app() {
        return RuntimeEnvironment.getApplication();
    }

    /** Starts an activity of the app as the launcher or a notification would. */
    public Activity launch(Intent intent) {
        // top is the activity showing now, or null on an empty stack.
        ActivityController<? extends Activity> top = stack.isEmpty() ? null : stack.get(stack.size() - 1);
        ActivityController<? extends Activity> existing = null;
        // With CLEAR_TOP the loop looks for the intent's class on the stack; when the class
        // appears more than once, the last match, nearest the top, wins, because the loop keeps
        // overwriting existing.
        if ((intent.getFlags() & Intent.FLAG_ACTIVITY_CLEAR_TOP) != 0) {
            for (ActivityController<? extends Activity> controller : stack) {
                if (controller.get().getClass().getName().equals(intent.getComponent().getClassName())) {
                    existing = controller;
                }
            }
        }
        if (existing != null) {
            // Every activity above the match is popped and destroyed. Example: with the stack [A,
            // B, C], an intent for B with CLEAR_TOP destroys C and leaves B on top.
            while (stack.get(stack.size() - 1) != existing) {
                destroy(stack.remove(stack.size() - 1));
            }
            // With SINGLE_TOP as well, B itself takes the intent through onNewIntent, is resumed
            // and gets the focus, and no new activity is made.
            if ((intent.getFlags() & Intent.FLAG_ACTIVITY_SINGLE_TOP) != 0) {
                existing.newIntent(intent);
                existing.resume().windowFocusChanged(true);
                return existing.get();
            }
            // Without SINGLE_TOP, B is destroyed as well and a new B is built on A; top becomes
            // null because the old top is gone and must not be paused or stopped below.
            destroy(stack.remove(stack.size() - 1));
            top = null;
        }
        // A device pauses the top activity, finishing or not, before it creates the next one.
        if (top != null) {
            top.pause();
        }
        // setup drives the new activity through create, start, postCreate, resume and visible with
        // the intent, so it resumes while the old top has only been paused.
        ActivityController<? extends Activity> controller = Robolectric.buildActivity(activityClass(intent), intent).setup();
        stack.add(controller);
        // The resumed activity's window takes the focus from the one it covers.
        if (top != null) {
            top.windowFocusChanged(false);
        }
        controller.windowFocusChanged(true);
        // The covered activity is stopped only after the new one shows; if it called finish, for
        // example because it launched the next one and ended, it leaves the stack and is destroyed
        // here instead of waiting for idle.
        if (top != null && stack.contains(top)) {
            if (top.get().isFinishing()) {
                stack.remove(top);
                top.stop().destroy();
            } else {
                top.stop();
            }
        }
        return controller.get();
    }

    public Activity launch(Class<? extends Activity> activityClass) {
        // Builds an explicit intent for the class against the application context, with no flags.
        return launch(new Intent(app(), activityClass));
    }

    public Activity current() {
        // null on an empty stack, before any launch or after every activity has finished.
        return stack.isEmpty() ? null : stack.get(stack.size() - 1).get();
    }

    /** Runs what is due on the main looper, the IntentServices and activities the app started, and finished activities' ends. */
    public void idle() {
        // A pass is busy when it ran a service, handled a started activity or removed a finished
        // one; each of these can post more work or start more components, so the loop repeats
        // until one pass does nothing.
        boolean busy = true;
        while (busy) {
            busy = false;
            // Runs every main-looper task that is due at the current clock, without moving the
            // clock.
            shadowOf(Looper.getMainLooper()).idle();
            Intent service;
            // Each service the app started is built and run to its end synchronously on this
            // thread, before any activity is handled.
            while ((service = shadowOf(app()).getNextStartedService()) != null) {
                runService(service);
                busy = true;
            }
            // Robolectric hands back the last started activity first; a device starts them in order.
            List<Intent> startedInOrder = new ArrayList<>();
            Intent next;
            // Inserting each at the front reverses the order: if the app started A, B, C,
            // Robolectric gives C, B, A, and the list becomes [A, B, C].
            while ((next = shadowOf(app()).getNextStartedActivity()) != null) {
                startedInOrder.add(0, next);
            }
            for (int i = 0; i < startedInOrder.size(); i++) {
                Intent started = startedInOrder.get(i);
                // Only intents that name a component in the app's package are launched here;
                // implicit intents and intents for other packages are collected in outsideIntents
                // for tests to check.
                if (started.getComponent() != null && started.getComponent().getPackageName().equals(app().getPackageName())) {
                    if (!clearedBeforeLaunch(startedInOrder, i)) {
                        launch(started);
                    }
                } else {
                    outsideIntents.add(started);
                }
                busy = true;
            }
            // Scanning from the top down means a removal at i leaves the indexes still to be
            // scanned unchanged.
            for (int i = stack.size() - 1; i >= 0; i--) {
                if (stack.get(i).get().isFinishing()) {
                    boolean wasTop = i == stack.size() - 1;
                    destroy(stack.remove(i));
                    // When the top finished, the one below comes back to the front: it is started,
                    // resumed and focused, as a device does on back.
                    if (wasTop && !stack.isEmpty()) {
                        stack.get(stack.size() - 1).start().resume().windowFocusChanged(true);
                    }
                    busy = true;
                }
            }
        }
    }

    /** Idles until the condition holds, the clock running on as real time does, so the backend can answer. */
    public void pump(BooleanSupplier until) {
        // The deadline is 15 seconds of wall time, because the backend answers on its own threads
        // in real time.
        long end = System.currentTimeMillis() + 15000;
        while (true) {
            idle();
            // The condition is checked right after the first idle, so a condition that already
            // holds costs no sleep.
            if (until.getAsBoolean()) {
                return;
            }
            if (System.currentTimeMillis() > end) {
                throw new AssertionError("timed out; current activity: " + current());
            }
            // The real sleep gives the HTTP threads time to answer; moving the looper clock 10 ms
            // then lets delayed main-thread work come due, so both clocks run on together.
            sleep(10);
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(10));
        }
    }

    /** Idles until the current activity is of the given class. */
    public <T extends Activity> T pumpUntil(Class<T> activityClass) {
        // Compares the exact class, so a subclass of activityClass does not match.
        pump(() -> current() != null && current().getClass() == activityClass);
        return activityClass.cast(current());
    }

    /** Idles until nothing has changed for a while, letting the clock run on as it goes. */
    public void settle() {
        // Only a change of the current activity resets the quiet timer; dialogs, pages and text
        // changes do not count.
        long quietSince = System.currentTimeMillis();
        Activity last = current();
        // Each round moves the looper clock 100 ms but sleeps only 20 ms of wall time besides the
        // idle, so the app's clock runs faster than real time: 1500 ms of quiet is at most about
        // 75 rounds, up to 7.5 s of looper time.
        while (System.currentTimeMillis() - quietSince < 1500) {
            idle();
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
            if (current() != last) {
                last = current();
                quietSince = System.currentTimeMillis();
            }
            sleep(20);
        }
    }

    /** Moves the clock on, running what falls due. */
    public void advance(long millis) {
        // The clock moves first so that the delayed tasks falling due run; idle then handles the
        // services and activities they started.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(millis));
        idle();
    }

    /** The device's part: the network goes or comes back, and the system tells the app so. */
    public void setNetwork(boolean connected) {
        ConnectivityManager manager = (ConnectivityManager) app().getSystemService(Context.CONNECTIVITY_SERVICE);
        // Disconnected means no active network info at all, as getActiveNetworkInfo returns on a
        // device without a network; connected means a connected Wi-Fi network.
        shadowOf(manager).setActiveNetworkInfo(connected ? ShadowNetworkInfo.newInstance(NetworkInfo.DetailedState.CONNECTED,
                ConnectivityManager.TYPE_WIFI, 0, true, NetworkInfo.State.CONNECTED) : null);
        // The broadcast goes out through the application, and idle then delivers it to the app's
        // registered receivers on the main looper.
        app().sendBroadcast(new Intent(ConnectivityManager.CONNECTIVITY_ACTION));
        idle();
    }

    /** The device's part: an app whose activity takes the intent is installed. */
    public static void installApp(Intent intent, String packageName, String activityName) {
        // Static, because the package manager belongs to the application and not to one host;
        // after this, resolving the intent finds the given package and activity name.
        ResolveInfo app = new ResolveInfo();
        app.activityInfo = new ActivityInfo();
        app.activityInfo.packageName = packageName;
        app.activityInfo.name = activityName;
        shadowOf(app().getPackageManager()).addResolveInfoForIntent(intent, app);
    }

    /** The web engine's part: tells the web view's client that the page it was given has loaded. */
    public void pageFinished(WebView webView) {
        String url = webView.getUrl();
        // onPageStarted comes before onPageFinished, both with the web view's current URL, and no
        // favicon is passed; the web view must already have a client set.
        shadowOf(webView).getWebViewClient().onPageStarted(webView, url, null);
        shadowOf(webView).getWebViewClient().onPageFinished(webView, url);
        idle();
    }

    /** The web engine's part: a page navigates to the URL (a link, or a bridge event). */
    public void navigate(WebView webView, String url) {
        // The client sees the URL first; only when it does not take it over does the web view load
        // it, which also records it in the history through WebViewShadow.
        if (!shadowOf(webView).getWebViewClient().shouldOverrideUrlLoading(webView, url)) {
            webView.loadUrl(url);
        }
        idle();
    }

    /** The web engine's part: fetches the URL with the web view's cookies, as a page load does. */
    public static String fetch(String url) throws IOException {
        // Runs synchronously on the calling thread; an HTTP error answer makes getInputStream
        // throw IOException, so the caller sees a failed load and not an error page.
        HttpURLConnection connection = (HttpURLConnection) new URL(url).openConnection();
        String cookies = CookieManager.getInstance().getCookie(url);
        // No Cookie header is sent when the cookie manager holds no cookies for the URL.
        if (cookies != null) {
            connection.setRequestProperty("Cookie", cookies);
        }
        try (InputStream in = connection.getInputStream()) {
            // The whole body is read as UTF-8, whatever charset the answer declares.
            return new String(in.readAllBytes(), StandardCharsets.UTF_8);
        }
    }

    public static void sleep(long millis) {
        // An interrupt becomes an AssertionError, so callers need not declare
        // InterruptedException.
        try {
            Thread.sleep(millis);
        } catch (InterruptedException e) {
            throw new AssertionError(e);
        }
    }

    /** A device clears a started activity before it runs when a later start in the same batch clears to its class. */
    private static boolean clearedBeforeLaunch(List<Intent> startedInOrder, int index) {
        // Example: in the batch [X, Y, X with CLEAR_TOP] the first X is skipped, because the later
        // start to the same component would clear it at once; Y and the second X are launched.
        for (Intent later : startedInOrder.subList(index + 1, startedInOrder.size())) {
            if ((later.getFlags() & Intent.FLAG_ACTIVITY_CLEAR_TOP) != 0
                    && startedInOrder.get(index).getComponent().equals(later.getComponent())) {
                return true;
            }
        }
        return false;
    }

    @SuppressWarnings("unchecked")
    private Class<? extends Activity> activityClass(Intent intent) {
        try {
            // The intent must name a component; a class that cannot be loaded fails the test.
            return (Class<? extends Activity>) Class.forName(intent.getComponent().getClassName());
        } catch (ClassNotFoundException e) {
            throw new AssertionError(e);
        }
    }

    @SuppressWarnings("unchecked")
    private void runService(Intent service) {
        try {
            Class<?> serviceClass = Class.forName(service.getComponent().getClassName());
            // The service's whole life runs at once on the test thread, so whatever it does is
            // finished before idle goes on.
            Robolectric.buildIntentService((Class<? extends IntentService>) serviceClass, service)
                    .create().handleIntent().destroy();
        } catch (ClassNotFoundException e) {
            throw new AssertionError(e);
        }
    }

    private static void destroy(ActivityController<? extends Activity> controller) {
        Activity activity = controller.get();
        // An activity that is already destroyed is left alone, so no controller is driven through
        // its lifecycle twice; the others go through pause, stop and destroy, in the order a
        // device uses.
        if (!activity.isDestroyed()) {
            controller.pause().stop().destroy();
        }
    }

    /**
     * A device starts each run in a new process: clears the app's and the stand-ins' static state
     * that Robolectric keeps from one test to the next in the same sandbox, and the support
     * library's LocalBroadcastManager with the receivers that the last run left registered, and
     * what the last run registered with the location stand-in.
     */
    public static void resetStatics() throws Exception {
        // The path is relative to the working directory, so the compiled app classes are found
        // only when the tests run from the project folder.
        Path classes = Paths.get("target/classes");
        List<Path> files;
        try (Stream<Path> walk = Files.walk(classes)) {
            files = walk.filter(p -> p.toString().endsWith(".class")).toList();
        }
        for (Path file : files) {
            // A class file's path becomes its binary name: for example, a/b/C$D.class under
            // target/classes becomes a.b.C$D, which Class.forName accepts.
            String name = classes.relativize(file).toString().replace(File.separatorChar, '.').replaceAll("\\.class$", "");
            // Only the app's classes and the classes under the three library prefixes are reset;
            // every other class keeps its statics.
            if (!name.startsWith("com.lanvetix.") && !name.startsWith("com.google.android.gms.")
                    && !name.startsWith("com.jockeyjs.") && !name.startsWith("io.fabric.")) {
                continue;
            }
            // Loading without initializing means a class whose statics were never touched does not
            // run its static initializer just for this.
            for (Field field : Class.forName(name, false, AppHost.class.getClassLoader()).getDeclaredFields()) {
                int modifiers = field.getModifiers();
                // Final fields are skipped even when they hold a collection, so a final static
                // list or map keeps its contents; the three named fields are left as they are as
                // well.
                if (!Modifier.isStatic(modifiers) || Modifier.isFinal(modifiers) || field.isSynthetic()
                        || field.getName().equals("secureProtocal") || field.getName().equals("asyncClient")
                        || field.getName().equals("GSON")) {
                    continue;
                }
                field.setAccessible(true);
                Object value = field.get(null);
                // Collections and maps are emptied in place, keeping the same object; a boolean
                // becomes false, an int 0 and any other reference null, while other primitive
                // types such as long or double keep their values.
                if (value instanceof Collection) {
                    ((Collection<?>) value).clear();
                } else if (value instanceof Map) {
                    ((Map<?, ?>) value).clear();
                } else if (field.getType() == boolean.class) {
                    field.setBoolean(null, false);
                } else if (field.getType() == int.class) {
                    field.setInt(null, 0);
                } else if (!field.getType().isPrimitive()) {
                    field.set(null, null);
                }
            }
        }
        Field localBroadcasts = LocalBroadcastManager.class.getDeclaredField("mInstance");
        localBroadcasts.setAccessible(true);
        // With the support library's singleton gone, the next getInstance call builds a new
        // manager that has no receivers.
        localBroadcasts.set(null, null);
        // Play Services keeps what an earlier install registered; a new install starts with nothing.
        List<String> geofenceIds = new ArrayList<>();
        // The request ids are gathered first and then removed in one call.
        for (Geofence geofence : LocationServices.GeofencingApi.getRegisteredGeofences()) {
            geofenceIds.add(geofence.getRequestId());
        }
        LocationServices.GeofencingApi.removeGeofences(null, geofenceIds);
        // Every location listener still registered for updates is removed.
        for (LocationListener listener : LocationServices.FusedLocationApi.getLocationListeners()) {
            LocationServices.FusedLocationApi.removeLocationUpdates(null, listener);
        }
    }
}
