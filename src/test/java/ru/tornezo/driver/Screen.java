package ru.tornezo.driver;

import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.SharedPreferences;
import android.location.Location;
import android.location.LocationManager;
import android.os.Looper;
import android.os.SystemClock;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import java.nio.file.Files;
import java.nio.file.Path;
import java.time.Duration;
import java.util.function.BooleanSupplier;
import java.util.function.Predicate;

import org.json.JSONObject;
import org.robolectric.RuntimeEnvironment;

/** What the tests do on a screen: find a view by what it shows, tap it, and wait for the result. */
final class Screen {
    private Screen() { }

    /** A GPS fix of ±5 m taken now. */
    static Location fix(double latitude, double longitude) {
        Location fix = new Location(LocationManager.GPS_PROVIDER);
        fix.setLatitude(latitude); fix.setLongitude(longitude); fix.setAccuracy(5);
        fix.setTime(System.currentTimeMillis()); fix.setElapsedRealtimeNanos(SystemClock.elapsedRealtimeNanos());
        return fix;
    }

    /** The phone's location reports the fix, then the given seconds pass. */
    static void drive(Location fix, int seconds) {
        shadowOf(RuntimeEnvironment.getApplication().getSystemService(LocationManager.class)).simulateLocation(fix);
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(seconds));
    }

    /** The catalogue of the site's data stored as the app keeps it; the caller adds its choices and commits. */
    static SharedPreferences.Editor catalogue() throws Exception {
        JSONObject catalog = new JSONObject(Files.readString(Path.of("stubs/site.json"))).getJSONObject("catalog");
        return DriverData.prefs(RuntimeEnvironment.getApplication()).edit()
                .putString("catalog", catalog.put("ok", true).put("schema", 1).toString());
    }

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
