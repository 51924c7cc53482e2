/*
 * Opens the main screen of a device that is bound and has its phone tag set up, then waits until
 * the route number and a server latency figure appear. The test checks the header texts, the route
 * badge colour, the map page built from the route, and that tapping the server row opens the
 * diagnostics dialog.
 */
package ru.tornezo.driver;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.Application;
import android.content.res.ColorStateList;
import android.graphics.Color;
import android.os.Looper;
import android.webkit.WebView;
import android.widget.TextView;

import java.time.Duration;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;

import ru.tornezo.provision.ProvisioningClient;
import stubs.host.AndroidHost;
import stubs.site.SiteStub;

/** J1: the main screen of a bound device, with the catalogue and route fetched from the site. */
@RunWith(RobolectricTestRunner.class)
public final class MainActivityTest {
    private final Application app = RuntimeEnvironment.getApplication();
    private ActivityController<MainActivity> main;

    /**
     * Every test assigns main before it can fail, so the teardown always has a controller.
     */
    @After public void close() { main.pause().stop().destroy(); }

    @Test public void mainScreenShowsRouteIndicatorsAndMap() throws Exception {
        // Claims and applies the profile, as the settings screen would, so the screen starts
        // bound.
        ManagedDevice.apply(app, ProvisioningClient.claim(app, "navigator", SiteStub.shared().code("navigator"), "navigator"));
        AndroidHost.bindPhoneTag(app);
        main = Robolectric.buildActivity(MainActivity.class).setup();
        MainActivity screen = main.get();
        // Waits for both asynchronous loads: the route catalogue (badge "12") and a server round
        // trip in milliseconds.
        Screen.await(() -> "12".equals(Screen.text(screen, "^12$")) && Screen.text(screen, "Сервер · \\d+ мс") != null);
        // Runs the main-looper work scheduled during the next second, so delayed updates are on
        // screen before the checks.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));

        assertNotNull(Screen.text(screen, "Навигатор водителя"));
        // The clock and date text, matched by format rather than by value.
        assertNotNull(Screen.text(screen, "\\d\\d:\\d\\d · \\d\\d\\.\\d\\d\\.\\d{4}"));
        assertNotNull(Screen.text(screen, "^Остановки$"));
        // No location permission is granted in this test, so the satellite indicator reports no
        // access.
        assertNotNull(Screen.text(screen, "Спутники · нет доступа"));
        assertNotNull(Screen.text(screen, "Геометки\n"));
        assertNotNull(Screen.text(screen, "^Выход$"));
        TextView badge = (TextView) Screen.find(screen, view -> view instanceof TextView shown && "12".equals(shown.getText().toString()));
        // The badge is tinted with the route colour from the site.
        assertEquals(ColorStateList.valueOf(Color.parseColor("#2E7D32")), badge.getBackgroundTintList());

        WebView map = (WebView) Screen.find(screen, view -> view instanceof WebView);
        // The map is loaded from a string with a base URL; the last such page is inspected.
        String page = shadowOf(map).getLastLoadDataWithBaseURL().data;
        // The page embeds the route as initial data for its scripts, starting with the route's id.
        assertTrue(page.contains("window.DriverInitial={\"route\":{\"id\":\"R-6a1f3c9e2b7d40e58c1a9f27\""));
        assertTrue(page.contains("\"shapes\":[{") && page.contains("root.DriverModel = api") && page.contains("window.DriverMap = {"));

        ((android.view.View) Screen.find(screen, view -> view instanceof TextView shown && shown.getText().toString().startsWith("Сервер"))
                .getParent()).performClick();
        // Tapping the server row opens the diagnostics dialog.
        AlertDialog diagnostics = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals("Диагностика", shadowOf(diagnostics).getTitle().toString());
    }
}
