package ru.tornezo.driver;

import static org.junit.Assert.assertFalse;
import static ru.tornezo.driver.Screen.shows;
import static ru.tornezo.driver.Screen.tap;

import android.app.Application;
import android.widget.EditText;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

import ru.tornezo.provision.ProvisioningClient;
import stubs.site.SiteStub;

/** J2 and J3: binding by code and refreshing the profile on the settings screen, against the site's stand-in. */
@RunWith(RobolectricTestRunner.class)
public final class DriverSettingsActivityTest {
    private final Application app = RuntimeEnvironment.getApplication();
    private final SiteStub site = SiteStub.shared();
    private ActivityController<DriverSettingsActivity> screen;

    /**
     * Each test opens the screen through open(), so the controller is set before this teardown
     * runs.
     */
    @After public void close() { screen.pause().stop().destroy(); }

    /**
     * Keeps the controller for teardown and returns the created, started and resumed activity.
     */
    private DriverSettingsActivity open() { return (screen = Robolectric.buildActivity(DriverSettingsActivity.class).setup()).get(); }

    /**
     * Fills the screen's code field and presses the connect button.
     */
    private static void connect(DriverSettingsActivity settings, String code) {
        ((EditText) Screen.find(settings, view -> view instanceof EditText)).setText(code);
        tap(settings, "Подключить по коду");
    }

    @Test public void codeFromTheSiteBindsTheDeviceAndLoadsItsRoute() throws Exception {
        DriverSettingsActivity settings = open();
        connect(settings, site.code("navigator"));
        shows(settings, "Устройство привязано. Параметры и маршрут загружены.");
        shows(settings, "Метка: 104201 · Борт 1042\nМаршрут: 12 · Вокзал — Университет");
    }

    @Test public void malformedAndUnknownCodesAreRefused() throws Exception {
        DriverSettingsActivity settings = open();
        // The first code gets the format message and the second the not-found message; the device
        // stays unbound after both.
        connect(settings, "ABCD-234");
        shows(settings, "Код должен содержать 8 символов с сайта");
        connect(settings, "ZZZZ-2222");
        shows(settings, "Код не найден, уже использован другим устройством или истёк.");
        assertFalse(ManagedDevice.bound(app));
    }

    /** A claim whose profile was never applied gets it by refresh, until the site binds the tag to another phone. */
    @Test public void refreshAppliesTheProfileUntilTheCredentialIsReplaced() throws Exception {
        // Only claimed, never applied, so the profile must come from the refresh.
        ProvisioningClient.claim(app, "navigator", site.code("navigator"), "navigator");
        DriverSettingsActivity settings = open();
        tap(settings, "Обновить параметры с сайта");
        shows(settings, "Устройство привязано.");
        shows(settings, "Метка: 104201 · Борт 1042");
        // The same code claimed again under another installation name moves the binding away from
        // this phone.
        ProvisioningClient.claim(app, "another-phone", site.code("navigator"), "navigator");
        tap(settings, "Обновить параметры с сайта");
        shows(settings, "Привязка отозвана или заменена. Подключите метку новым кодом");
        // The default is true, so this passes only if the refresh wrote false.
        assertFalse(DriverData.prefs(app).getBoolean("device-enabled", true));
    }
}
