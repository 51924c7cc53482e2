package ru.tornezo.driver;

import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import java.time.Duration;
import java.util.function.BooleanSupplier;
import java.util.function.Predicate;

/** What the tests do on a screen: find a view by what it shows, tap it, and wait for the result. */
final class Screen {
    private Screen() { }

    static View find(Activity activity, Predicate<View> wanted) { return find(wanted, activity.getWindow().getDecorView()); }

    private static View find(Predicate<View> wanted, View view) {
        if (wanted.test(view)) return view;
        if (view instanceof ViewGroup group) for (int i = 0; i < group.getChildCount(); i++) {
            View found = find(wanted, group.getChildAt(i));
            if (found != null) return found;
        }
        return null;
    }

    /** The first text on the screen that matches the pattern, or null. */
    static String text(Activity activity, String pattern) {
        View found = find(activity, view -> view instanceof TextView shown && shown.getText().toString().matches("(?s).*" + pattern + ".*"));
        return found == null ? null : ((TextView) found).getText().toString();
    }

    static void tap(Activity activity, String button) {
        find(activity, view -> view instanceof TextView shown && shown.getText().toString().equals(button)).performClick();
    }

    /** Waits until the screen shows a text matching the pattern. */
    static void shows(Activity activity, String pattern) throws InterruptedException {
        await(() -> text(activity, pattern) != null);
    }

    /** Lets the worker threads run in real time while the main looper follows, running what they post. */
    static void await(BooleanSupplier done) throws InterruptedException {
        for (int i = 0; i < 400 && !done.getAsBoolean(); i++) {
            Thread.sleep(50);
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(50));
        }
        assertTrue(done.getAsBoolean());
    }
}
