package com.welsazo.android.streamzoo;

import static org.junit.Assert.assertNotNull;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.content.Intent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.welsazo.android.api.AppDatabase;

import java.lang.reflect.Field;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.concurrent.TimeUnit;

import org.junit.After;
import org.junit.Before;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLooper;

import stubserver.StubServer;

/**
 * Base of the app's tests: a fresh stand-in server and a fresh process state for each test, and the
 * waits that the app's worker threads need.
 */
@RunWith(RobolectricTestRunner.class)
public abstract class AppTest {

    protected StubServer server;

    @Before
    public void startServer() throws Exception {
        server = StubServer.start();
        reset(AppState.class, "initialized", false);
        reset(AppState.class, "registrationId", "");
        for (String f : new String[] { "activity", "currentUser", "accessToken" }) {
            reset(AppState.class, f, null);
        }
        for (String f : new String[] { "cacheStore", "userCache", "appCache" }) {
            reset(PreferencesCache.class, f, null);
        }
        reset(AppDatabase.class, "instance", null);
        for (String f : new String[] { "instance", "streams", "db", "listener" }) {
            reset(StreamHistory.class, f, null);
        }
    }

    /** Waits for the app's requests to end before the server stops, so that none answers into the next test. */
    @After
    public void stopServer() throws Exception {
        ThreadPoolExecutor requests = requests();
        if (requests != null) {
            requests.shutdown();
            if (!requests.awaitTermination(15, TimeUnit.SECONDS)) {
                throw new AssertionError("requests still running");
            }
        }
        reset(ApiRequest.class, "executor", null);
        server.stop();
        // Media scans and preference writes run on threads of their own, and the next test resets what they use.
        waitFor(() -> Thread.getAllStackTraces().values().stream().flatMap(java.util.Arrays::stream)
            .noneMatch(f -> f.getClassName().matches(".*(MediaScan|ScanTask|PreferencesCache).*")));
    }

    /** The threads that run the app's requests, or null before its first request. */
    private static ThreadPoolExecutor requests() {
        try {
            Field f = ApiRequest.class.getDeclaredField("executor");
            f.setAccessible(true);
            return (ThreadPoolExecutor) f.get(null);
        } catch (ReflectiveOperationException e) {
            throw new AssertionError(e);
        }
    }

    /**
     * Waits, without running the main looper, until the app's requests have answered: their answers then wait
     * there in the order they came, ahead of anything the screen asks for next.
     */
    protected static void awaitAnswers() {
        long end = System.currentTimeMillis() + 15000;
        while (running()) {
            if (System.currentTimeMillis() > end) {
                throw new AssertionError("timed out");
            }
            try {
                Thread.sleep(5);
            } catch (InterruptedException e) {
                throw new AssertionError(e);
            }
        }
    }

    private static boolean running() {
        ThreadPoolExecutor requests = requests();
        return requests != null && (requests.getActiveCount() > 0 || !requests.getQueue().isEmpty());
    }

    /** Runs the main looper until the app's requests have answered and no answer has asked for more. */
    protected static void waitForAnswers() {
        waitFor(() -> {
            awaitAnswers();
            ShadowLooper.idleMainLooper();
            return !running();
        });
    }

    private static void reset(Class<?> c, String field, Object value) throws Exception {
        Field f = c.getDeclaredField(field);
        f.setAccessible(true);
        f.set(null, value);
    }

    /** Stores what an earlier login left, the site and its token, as the app finds it at its next start. */
    protected static void storeLogin(String site, String token) {
        AppState.setActivity(Robolectric.buildActivity(Activity.class).get());
        PreferencesCache.initCache();
        PreferencesCache.setPreference("extSite", site);
        PreferencesCache.setPreference(site.toLowerCase() + "AccessToken", token);
    }

    /** Starts the app signed in as the user with the login an earlier run stored, or signed out for null. */
    protected Activity startAs(StubServer.User user) {
        if (user != null) {
            storeLogin("SZ", server.newToken(user));
        }
        return startApp();
    }

    /** Reads the server's state under its lock. */
    protected <T> T onServer(java.util.function.Supplier<T> read) {
        synchronized (server) {
            return read.get();
        }
    }

    /** Runs the main looper until the condition holds (the app's requests answer on other threads). */
    protected static void waitFor(java.util.function.BooleanSupplier condition) {
        long end = System.currentTimeMillis() + 15000;
        while (!condition.getAsBoolean()) {
            if (System.currentTimeMillis() > end) {
                throw new AssertionError("timed out");
            }
            ShadowLooper.idleMainLooper();
            try {
                Thread.sleep(20);
            } catch (InterruptedException e) {
                throw new AssertionError(e);
            }
        }
    }

    /** How many requests the server has had whose path contains the given one. */
    protected int requestsTo(String path) {
        return onServer(() -> (int) server.requests.stream().filter(r -> r.contains(path)).count());
    }

    /** Home comes to the front again and, as each resume does, reads the signed-in user once more. */
    protected static void homeResumes() {
        com.welsazo.android.streamzoo.model.UserDesc before = AppState.getCurrentUser();
        Robolectric.buildActivity(Home.class).setup();
        waitFor(() -> AppState.getCurrentUser() != before);
    }

    /** The next activity the app started, once it has started one. */
    protected static Intent nextStarted() {
        Application app = RuntimeEnvironment.getApplication();
        Intent[] next = new Intent[1];
        waitFor(() -> (next[0] = shadowOf(app).getNextStartedActivity()) != null);
        return next[0];
    }

    /** Starts the app from its launcher and returns the screen it reaches, once the requests of its start have answered. */
    protected static Activity startApp() {
        Robolectric.buildActivity(Splash.class).setup();
        Activity screen = open(nextStarted());
        waitForAnswers();
        return screen;
    }

    protected static Activity open(Intent intent) {
        assertNotNull(intent);
        try {
            @SuppressWarnings("unchecked")
            Class<? extends Activity> c = (Class<? extends Activity>) Class.forName(intent.getComponent().getClassName());
            return Robolectric.buildActivity(c, intent).setup().get();
        } catch (ClassNotFoundException e) {
            throw new AssertionError(e);
        }
    }

    /** The texts of the visible views, in layout order. */
    protected static String shownText(View view) {
        StringBuilder sb = new StringBuilder();
        if (view.getVisibility() == View.VISIBLE) {
            if (view instanceof TextView && ((TextView) view).getText().length() > 0) {
                sb.append('[').append(((TextView) view).getText()).append("] ");
            }
            if (view instanceof ViewGroup) {
                for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                    sb.append(shownText(((ViewGroup) view).getChildAt(i)));
                }
            }
        }
        return sb.toString();
    }
}
