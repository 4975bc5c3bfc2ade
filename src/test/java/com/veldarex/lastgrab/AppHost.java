package com.veldarex.lastgrab;

import android.app.Activity;
import android.app.Application;
import android.content.Intent;
import android.os.Looper;

import com.veldarex.lastgrab.services.PushRegistrationIntentService;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;

import java.time.Duration;
import java.util.function.BooleanSupplier;

import stubapi.StubApiServer;

import static org.robolectric.Shadows.shadowOf;

/**
 * The host's part of a run under Robolectric, as Android would do it: the stand-in API on this
 * machine, the main looper and its clock, started IntentServices and started activities.
 */
public final class AppHost {

    public static StubApiServer api;

    /** Starts the stand-in API once per JVM and points WebService's API setting at it. */
    public static synchronized void startApi() {
        if (System.getProperty("lastgrab.api.url") == null) {
            api = StubApiServer.start(0);
            System.setProperty("lastgrab.api.url", "http://127.0.0.1:" + api.getPort() + "/");
        }
    }

    /** Runs the main looper and its clock until the condition holds; false after the timeout. */
    public static boolean idleUntil(BooleanSupplier condition, long timeoutMillis) {
        long end = System.currentTimeMillis() + timeoutMillis;
        while (!condition.getAsBoolean()) {
            if (System.currentTimeMillis() > end) {
                return false;
            }
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
            try {
                Thread.sleep(10);
            } catch (InterruptedException e) {
                Thread.currentThread().interrupt();
            }
        }
        return true;
    }

    /** Runs the main looper and its clock for the given time. */
    public static void idleFor(long millis) {
        for (long t = 0; t < millis; t += 100) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
        }
    }

    /** Runs the IntentServices the app started, as Android would. */
    public static void runStartedServices() {
        Application app = RuntimeEnvironment.getApplication();
        Intent intent;
        while ((intent = shadowOf(app).getNextStartedService()) != null) {
            if (PushRegistrationIntentService.class.getName().equals(intent.getComponent().getClassName())) {
                Robolectric.buildIntentService(PushRegistrationIntentService.class, intent).create().handleIntent();
            }
        }
    }

    /** Starts the activity that the given one asked for, as Android would; null when none. */
    @SuppressWarnings("unchecked")
    public static <T extends Activity> T follow(Activity from) {
        Intent intent = shadowOf(from).getNextStartedActivity();
        if (intent == null) {
            return null;
        }
        try {
            Class<T> cls = (Class<T>) Class.forName(intent.getComponent().getClassName());
            return Robolectric.buildActivity(cls, intent).setup().get();
        } catch (ClassNotFoundException e) {
            throw new IllegalStateException(e);
        }
    }
}
