package ru.tornezo.driver;

import android.app.Application;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowStatFs;

import stubs.host.ApkReadShadow;
import stubs.site.SiteStub;

/**
 * J15: the update screen offers the site's newer version; its APK passes SHA-256, size and package
 * and is then refused by AppUpdates.verify at the signer, as the site stand-in signed it, not the maker.
 */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = {ApkReadShadow.class, ApkReadShadow.Signers.class})
public final class DriverUpdateActivityTest {
    @Test public void newerVersionIsOfferedAndItsApkRefused() throws Exception {
        SiteStub.shared();
        Application app = RuntimeEnvironment.getApplication();
        // The phone's free storage, which Robolectric reports as none.
        ShadowStatFs.registerStats(app.getFilesDir(), 100_000, 100_000, 100_000);
        ActivityController<DriverUpdateActivity> screen = Robolectric.buildActivity(DriverUpdateActivity.class).setup();
        try {
            Screen.shows(screen.get(), "Доступна версия 1.19.0");
            Screen.tap(screen.get(), "Скачать обновление");
            Screen.shows(screen.get(), "Обновление не скачано: Подпись APK не совпадает с подписью ExampleVendor");
        } finally {
            screen.pause().stop().destroy();
        }
    }
}
