/*
 * Checks that the settings screen's check boxes are stored and reach the main screen. The main
 * screen is opened and stopped without being destroyed. The boxes are then toggled on a separate
 * settings activity. The test checks the stored preferences and a fresh settings activity, then
 * restarts the main screen and reads its map page and satellite text again.
 */
package ru.tornezo.driver;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.content.SharedPreferences;
import android.os.Looper;
import android.webkit.WebView;
import android.widget.CheckBox;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowWebView;

import stubs.host.AndroidHost;

/** J17: the switches of the settings screen are kept and reach the map page and geo-navigation of the main screen. */
@RunWith(RobolectricTestRunner.class)
public final class SettingsTest {
    private final Application app = RuntimeEnvironment.getApplication();
    private ActivityController<DriverSettingsActivity> settings;
    private ActivityController<MainActivity> main;

    @After public void close() {
        settings.pause().stop().destroy();
        main.pause().stop().destroy();
    }

    /**
     * Finds a box by its exact label. If no box matches, the result is null and the caller's next
     * call on it throws.
     */
    private static CheckBox box(Activity screen, String text) {
        return (CheckBox) Screen.find(screen, view -> view instanceof CheckBox box && box.getText().toString().equals(text));
    }

    /**
     * The data of the last loadDataWithBaseURL call, which is the page source whose embedded JSON
     * the test inspects.
     */
    private static String page(MainActivity main) {
        return ((ShadowWebView) shadowOf(Screen.find(main, view -> view instanceof WebView))).getLastLoadDataWithBaseURL().data;
    }

    @Test public void switchesAreKeptAndChangeTheMapPageAndGeoNavigation() {
        AndroidHost.bindPhoneTag(app);
        main = Robolectric.buildActivity(MainActivity.class).setup();
        assertTrue(page(main.get()).contains("\"showRouteTraffic\":false,\"sameDirection\":false"));
        // The main screen is only paused and stopped, so the same controller can restart it later.
        main.pause().stop();

        settings = Robolectric.buildActivity(DriverSettingsActivity.class).setup();
        CheckBox sameDirection = box(settings.get(), "Отслеживать только в попутном направлении");
        // The same-direction box stays disabled until route-traffic tracking is ticked, which the
        // next two steps show.
        assertFalse(sameDirection.isEnabled());
        box(settings.get(), "Отслеживать транспорт этого же маршрута").performClick();
        assertTrue(sameDirection.isEnabled());
        sameDirection.performClick();
        box(settings.get(), "Автоматическое начало рейса на маршруте").performClick();
        box(settings.get(), "Голосовые сообщения рейса и маршрута").performClick();
        box(settings.get(), "Спутники").performClick();
        // Destroying the settings screen before reading the preferences shows the values persist
        // beyond it.
        settings.pause().stop().destroy();

        SharedPreferences prefs = DriverData.prefs(app);
        assertTrue(prefs.getBoolean("auto-start-on-route", false));
        // The getter's default is true, so false proves the switch wrote the value.
        assertFalse(prefs.getBoolean("sound-enabled", true));
        assertTrue(GeoNavigation.manuallyOff(app));
        // Reassigning settings lets close() destroy this second instance.
        DriverSettingsActivity again = (settings = Robolectric.buildActivity(DriverSettingsActivity.class).setup()).get();
        assertTrue(box(again, "Отслеживать только в попутном направлении").isChecked());
        assertFalse(box(again, "Спутники").isChecked());

        // Restarting the same controller brings the main screen back. Idling then runs the work it
        // posted, so the page is reloaded with the new switches.
        main.restart().resume();
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(page(main.get()).contains("\"showRouteTraffic\":true,\"sameDirection\":true"));
        assertEquals("Спутники · выкл. вручную", Screen.text(main.get(), "Спутники · "));
    }
}
