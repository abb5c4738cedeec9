package com.tordevo.kookmetaanbiedingen;

import android.app.Activity;
import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import org.robolectric.Robolectric;

import java.io.File;
import java.util.concurrent.TimeUnit;

import backend.BackendStandIn;

import static org.robolectric.Shadows.shadowOf;

/**
 * The host's part shared by the tests and the start: the backend stand-in, the setting that points
 * the app at it, and running the main looper while the app's loads finish.
 */
public final class AppHost {

    public interface Condition {
        boolean holds();
    }

    public static BackendStandIn startBackend() {
        BackendStandIn backend = new BackendStandIn(new File(System.getProperty("backend.data", "stubs/backend/data.json")), 0);
        backend.start();
        KMA.getLocalSettings().edit().putString("backendUrl", backend.getBaseUrl()).commit();
        return backend;
    }

    /**
     * Forgets what the app caches in static fields for the process (retailers, dismissed messages, favorites, the
     * previous test's settings), which outlives one test.
     */
    public static void forgetCaches() throws ReflectiveOperationException {
        for (String name : new String[]{"helper.KMAUtil.offerLocations", "helper.KMAUtil.offerLocationsDictionary", "helper.MessageManager.dismissedMessages",
                "helper.FavoritesManager.recipes", "KMA.settings", "KMA.localSettings"}) {
            java.lang.reflect.Field field = Class.forName("com.tordevo.kookmetaanbiedingen." + name.substring(0, name.lastIndexOf('.')))
                    .getDeclaredField(name.substring(name.lastIndexOf('.') + 1));
            field.setAccessible(true);
            field.set(null, null);
        }
    }

    /** Runs the main looper, letting the clock advance, until the condition holds or the time is up. */
    public static boolean waitFor(long millis, Condition condition) {
        long end = System.currentTimeMillis() + millis;
        while (System.currentTimeMillis() < end) {
            shadowOf(Looper.getMainLooper()).idleFor(50, TimeUnit.MILLISECONDS);
            if (condition.holds()) {
                return true;
            }
            try {
                Thread.sleep(20);
            } catch (InterruptedException e) {
                return false;
            }
        }
        return false;
    }

    /** Follows the activity the given one started (as the system would), set up to resumed. */
    public static Activity startNext(Activity activity) {
        Intent next = shadowOf(activity).getNextStartedActivity();
        try {
            @SuppressWarnings("unchecked")
            Class<Activity> type = (Class<Activity>) Class.forName(next.getComponent().getClassName());
            return Robolectric.buildActivity(type, next).setup().get();
        } catch (ClassNotFoundException e) {
            throw new IllegalStateException(e);
        }
    }

    /** The texts of the shown TextViews, in layout order. */
    public static String texts(View view) {
        StringBuilder builder = new StringBuilder();
        collect(view, builder);
        return builder.toString();
    }

    private static void collect(View view, StringBuilder builder) {
        if (view.getVisibility() != View.VISIBLE) {
            return;
        }
        if (view instanceof TextView && ((TextView) view).getText().length() > 0) {
            builder.append(((TextView) view).getText()).append('\n');
        }
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                collect(((ViewGroup) view).getChildAt(i), builder);
            }
        }
    }
}
