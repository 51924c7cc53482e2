package ru.tornezo.driver;

import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;

import java.time.Duration;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

import stubs.host.AndroidHost;
import stubs.site.SiteStub;

/** J14: the main screen's server indicator while the site's stand-in answers and after it goes down. */
@RunWith(RobolectricTestRunner.class)
public final class ServerHealthTest {
    @Test public void indicatorShowsTheRoundTripThenNoConnection() throws Exception {
        SiteStub site = SiteStub.shared();
        AndroidHost.bindPhoneTag(RuntimeEnvironment.getApplication());
        ActivityController<MainActivity> main = Robolectric.buildActivity(MainActivity.class).setup();
        try {
            // Screen.shows sleeps and advances the main looper 50 ms per try, for up to 400 tries,
            // until the text matches.
            Screen.shows(main.get(), "^Сервер · \\d+ мс$");
            site.stop();
            // Thirty seconds of main-looper time pass at once, so timed work on the main thread
            // comes due before the new text is polled for.
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(30));
            Screen.shows(main.get(), "^Сервер · нет связи$");
        } finally {
            // The activity is torn down in finally, so a failed wait still ends it.
            main.pause().stop().destroy();
        }
    }
}
