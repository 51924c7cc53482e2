/*
 * Drives the main screen under Robolectric to check how the phone's position is shown and passed
 * on. Each test calls open() first: it binds the phone tag, starts MainActivity and reports the
 * map WebView's page as loaded. Fixes and satellite status then go in through the shadow
 * LocationManager while the main looper is advanced. Results are read from the satellite
 * indicator's text, the diagnostics dialog and the last JavaScript the map WebView evaluated.
 * close() ends the activity that open() stored.
 */
package ru.tornezo.driver;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.AlertDialog;
import android.app.Application;
import android.content.DialogInterface;
import android.location.GnssStatus;
import android.location.LocationManager;
import android.os.Looper;
import android.view.View;
import android.webkit.WebView;

import java.util.Arrays;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowWebView;

import stubs.host.AndroidHost;

/** J5: the phone's position on the main screen, in its diagnostics, on the map page, and the manual geo-navigation switch. */
@RunWith(RobolectricTestRunner.class)
public final class PositionTest {
    /**
     * The Robolectric application that permissions, system services and preferences are taken
     * from.
     */
    private final Application app = RuntimeEnvironment.getApplication();
    private ActivityController<MainActivity> screen;
    private MainActivity main;

    @After public void close() { screen.pause().stop().destroy(); }

    /**
     * Binds the phone tag before the activity is built, then runs the activity up to resumed and
     * keeps its controller in screen for close(). The map is the first WebView in a depth-first
     * search of the view tree.
     */
    private MainActivity open() {
        AndroidHost.bindPhoneTag(app);
        main = (screen = Robolectric.buildActivity(MainActivity.class).setup()).get();
        WebView map = (WebView) Screen.find(main, view -> view instanceof WebView);
        // The page has loaded, as the WebView reports it.
        shadowOf(map).getWebViewClient().onPageFinished(map, "https://transit.example/driver-navigator-app/");
        return main;
    }

    /**
     * Reports a ±5 m GPS fix at the given point, then advances the main looper by one second so
     * the screen handles it.
     */
    private static void fix(double latitude, double longitude) { Screen.drive(Screen.fix(latitude, longitude), 1); }

    /**
     * Returns only the latest script sent to the map page, so a check sees just the most recent
     * call.
     */
    private String pageScript() {
        return ((ShadowWebView) shadowOf(Screen.find(main, view -> view instanceof WebView))).getLastEvaluatedJavascript();
    }

    /**
     * The satellite indicator is found by a content description containing «геонавигацией», not by
     * its text.
     */
    private View satellites() { return Screen.find(main, view -> view.getContentDescription() != null && view.getContentDescription().toString().contains("геонавигацией")); }

    /** Taps the satellite indicator and confirms its dialog. */
    private void switchGeoNavigation() {
        satellites().performClick();
        // The positive button of the newest alert dialog confirms the switch, and idling the main
        // looper then runs the work the confirmation posted.
        ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
    }

    @Test public void fixIsShownAndSentToTheMapUntilGeoNavigationIsSwitchedOff() {
        shadowOf(app).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION, Manifest.permission.ACCESS_COARSE_LOCATION);
        open();
        // Two GPS satellites are reported, and only the first has usedInFix set, so the indicator
        // reads 1/2.
        shadowOf(app.getSystemService(LocationManager.class)).simulateGnssStatus(new GnssStatus.Builder()
                .addSatellite(GnssStatus.CONSTELLATION_GPS, 7, 30, 45, 120, true, true, true, false, 0, false, 0)
                .addSatellite(GnssStatus.CONSTELLATION_GPS, 9, 12, 20, 200, false, false, false, false, 0, false, 0).build());
        fix(55.78, 49.1);
        // The ±5 comes from Screen.fix. The trailing seconds are matched as any digits because
        // they depend on the time since the fix.
        assertTrue(Screen.text(main, "Спутники · ").matches("Спутники · 1/2 · ±5 м · \\d с"));
        assertTrue(pageScript(), pageScript().contains("DriverMap.position({\"latitude\":55.78,\"longitude\":49.1,\"accuracy\":5"));
        ((View) satellites().getParent()).performClick();
        AlertDialog diagnostics = ShadowAlertDialog.getLatestAlertDialog();
        // Coordinates are shown with five decimals: 55.78 becomes 55.78000 and 49.1 becomes
        // 49.10000.
        assertTrue(shadowOf(diagnostics).getMessage().toString().endsWith("55.78000, 49.10000 · точность ±5 м"));
        diagnostics.dismiss();

        switchGeoNavigation();
        assertTrue(GeoNavigation.manuallyOff(app));
        assertEquals("Спутники · выкл. вручную", Screen.text(main, "Спутники · "));
        assertTrue(pageScript().contains("DriverMap.clearPosition()"));
        fix(55.781, 49.101);
        // pageScript() returns only the last script, so clearPosition still being there shows that
        // this fix sent no new position to the page.
        assertTrue("no fix is taken while switched off", pageScript().contains("DriverMap.clearPosition()"));

        switchGeoNavigation();
        assertTrue(GeoNavigation.enabled(app));
        // Once switched back on, the indicator shows the searching state until a new fix arrives.
        assertTrue(Screen.text(main, "Спутники · ").startsWith("Спутники · поиск"));
        fix(55.782, 49.102);
        assertTrue(pageScript().contains("\"latitude\":55.782"));
    }

    @Test public void returnToSelfAsksForLocationWhenItIsMissing() {
        // The flag is stored before opening, and no location permission is granted, so the
        // indicator reports no access.
        DriverData.prefs(app).edit().putBoolean("location-requested", true).commit();
        open();
        assertEquals("Спутники · нет доступа", Screen.text(main, "Спутники · "));
        Screen.tap(main, "Вернуться к себе");
        ShadowActivity.PermissionsRequest request = shadowOf(main).getLastRequestedPermission();
        assertNotNull(request);
        assertTrue(Arrays.asList(request.requestedPermissions).contains(Manifest.permission.ACCESS_FINE_LOCATION));
        // The driver allows it: updates start and the map follows the phone.
        shadowOf(app).grantPermissions(request.requestedPermissions);
        // Both results are 0, the PackageManager value for a granted permission. The array has two
        // entries to match the two requested permissions.
        main.onRequestPermissionsResult(request.requestCode, request.requestedPermissions, new int[]{0, 0});
        assertFalse(shadowOf(app.getSystemService(LocationManager.class)).getLocationUpdateListeners().isEmpty());
        assertTrue(pageScript().contains("DriverMap.follow()"));
    }
}
