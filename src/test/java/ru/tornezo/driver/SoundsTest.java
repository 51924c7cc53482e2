package ru.tornezo.driver;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Application;
import android.os.Looper;
import android.speech.tts.TextToSpeech;
import android.speech.tts.Voice;
import android.view.View;
import android.widget.CheckBox;

import java.time.Duration;
import java.util.Locale;
import java.util.Set;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowTextToSpeech;
import org.robolectric.shadows.ShadowToneGenerator;

import stubs.host.AndroidHost;

/** J16: the route prompt of the main screen, spoken in Russian where the engine has a Russian offline voice, else a tone, and silenced by the settings switch. */
@RunWith(RobolectricTestRunner.class)
public final class SoundsTest {
    private final Application app = RuntimeEnvironment.getApplication();
    private ActivityController<DriverSettingsActivity> settings;
    private ActivityController<MainActivity> main;

    @After public void close() {
        settings.pause().stop().destroy();
        main.pause().stop().destroy();
    }

    private static void drive(double latitude, double longitude, int seconds) { Screen.drive(Screen.fix(latitude, longitude), seconds); }

    /** Three fixes off route 12 over ten seconds confirm a departure; the next is back at «Улица Мира». */
    private void leaveAndReturn() {
        for (int i = 0; i < 3; i++) drive(55.785, 49.09, 5);
        drive(55.783, 49.105, 1);
    }

    @Test public void routePromptIsSpokenInRussianElseToneAndTheSwitchSilencesIt() throws Exception {
        shadowOf(app).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION, Manifest.permission.ACCESS_COARSE_LOCATION);
        View sounds = Screen.find((settings = Robolectric.buildActivity(DriverSettingsActivity.class).setup()).get(),
                view -> view instanceof CheckBox box && box.getText().toString().startsWith("Голосовые"));
        sounds.performClick();
        AndroidHost.bindPhoneTag(app);
        main = Robolectric.buildActivity(MainActivity.class).setup();
        main.pause().stop();
        // Route 12 comes with the binding while the main screen is away, as the site gives it.
        Screen.catalogue().putString("route-id", "R-6a1f3c9e2b7d40e58c1a9f27").putString("route-variant", "forward").commit();
        main.restart().resume();
        drive(55.78, 49.1, 1);
        assertNull("switched off: no engine", ShadowTextToSpeech.getLastTextToSpeechInstance());
        assertTrue(ShadowToneGenerator.getPlayedTones().isEmpty());

        sounds.performClick();
        // The engine starts without a Russian voice.
        shadowOf(ShadowTextToSpeech.getLastTextToSpeechInstance()).getOnInitListener().onInit(TextToSpeech.SUCCESS);
        leaveAndReturn();
        assertEquals(1, ShadowToneGenerator.getPlayedTones().size());

        // A Russian offline voice is installed; the idle engine is released after a minute and the next prompt starts one.
        ShadowTextToSpeech.addLanguageAvailability(new Locale("ru", "RU"));
        ShadowTextToSpeech.addVoice(new Voice("ru-RU-local", new Locale("ru", "RU"), Voice.QUALITY_HIGH, Voice.LATENCY_NORMAL, false, Set.of()));
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(61));
        leaveAndReturn();
        TextToSpeech engine = ShadowTextToSpeech.getLastTextToSpeechInstance();
        shadowOf(engine).getOnInitListener().onInit(TextToSpeech.SUCCESS);
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals("Вы на маршруте. Хотите начать рейс?", shadowOf(engine).getLastSpokenText());
        assertEquals(1, ShadowToneGenerator.getPlayedTones().size());
    }
}
