/*
 * Speaks short Russian trip prompts through TextToSpeech and falls back to a DTMF tone when no
 * offline Russian voice can be set up or speaking fails. prepare creates the engine, say speaks or
 * queues a prompt, and shutdown releases everything. An idle timer also runs shutdown 60 s after
 * the last rescheduling. A generation counter makes init callbacks from an engine that has since
 * been shut down do nothing. observeRoute turns route-guard results into on-route and off-route
 * prompts.
 */
package ru.tornezo.driver;

import android.content.Context;
import android.media.AudioAttributes;
import android.media.AudioManager;
import android.media.ToneGenerator;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.os.SystemClock;
import android.speech.tts.TextToSpeech;
import android.speech.tts.Voice;
import android.view.View;
import android.view.ViewGroup;

import java.util.Locale;

/** Short Russian route voice prompts with a tone fallback. */
final class DriverSounds {
    private static final Handler main = new Handler(Looper.getMainLooper());
    private static TextToSpeech speech;
    private static ToneGenerator fallback;
    private static Context app;
    private static boolean ready, failed;
    private static String pending = "", route = "";
    /**
     * Bumped by each new engine and by shutdown. An init callback acts only if it still holds the
     * current value.
     */
    private static int generation;
    private static RouteSoundPolicy routePolicy = new RouteSoundPolicy();
    /**
     * Rescheduled by say, and by prepare whenever prepare creates an engine. It runs shutdown if
     * no prompt arrives within 60 s.
     */
    private static final Runnable idle = DriverSounds::shutdown;

    static boolean enabled(Context context) {
        return DriverData.prefs(context).getBoolean("sound-enabled", true);
    }

    static void setEnabled(Context context, boolean value) {
        DriverData.prefs(context).edit().putBoolean("sound-enabled", value).apply();
        if (!value) shutdown();
        else prepare(context);
    }

    static void prepare(Context context) {
        // app is set before the enabled check so beep has a context even when speech is off.
        app = context.getApplicationContext();
        // An existing engine, whether ready or still initialising, is reused.
        if (!enabled(context) || speech != null) return;
        failed = false;
        int mine = ++generation;
        try {
            speech = new TextToSpeech(app, status -> main.post(() -> {
                if (mine != generation || speech == null) return;
                try {
                // Init fails unless the engine reports success and Russian is at least available.
                if (status != TextToSpeech.SUCCESS
                        || speech.setLanguage(Locale.forLanguageTag("ru-RU")) < TextToSpeech.LANG_AVAILABLE)
                    throw new IllegalStateException();
                // Require an explicit offline Russian voice.
                Voice voice = null;
                if (speech.getVoices() != null) for (Voice candidate : speech.getVoices())
                    if (candidate.getLocale().getLanguage().equals("ru")
                            && !candidate.isNetworkConnectionRequired()) { voice = candidate; break; }
                if (voice == null || speech.setVoice(voice) != TextToSpeech.SUCCESS)
                    throw new IllegalStateException();
                speech.setAudioAttributes(new AudioAttributes.Builder()
                        .setUsage(AudioAttributes.USAGE_ASSISTANCE_NAVIGATION_GUIDANCE)
                        .setContentType(AudioAttributes.CONTENT_TYPE_SPEECH).build());
                speech.setSpeechRate(1f);
                ready = true;
                // pending is cleared before say, so the queued prompt is spoken once rather than
                // queued again.
                if (!pending.isEmpty()) { String text = pending; pending = ""; say(app, text); }
                } catch (RuntimeException ignored) {
                    // failed makes later calls to say beep at once. The prompt that waited during
                    // init gets a beep too.
                    ready = false; failed = true;
                    boolean hadPending = !pending.isEmpty(); pending = "";
                    if (hadPending) beep();
                }
            }));
        } catch (RuntimeException ignored) { speech = null; failed = true; ready = false; }
        main.removeCallbacks(idle); main.postDelayed(idle, 60_000);
    }

    /**
     * Clears pending and invalidates any outstanding init callback, so the next prepare builds a
     * fresh engine.
     */
    private static void shutdown() { generation++; pending = ""; ready = false; main.removeCallbacks(idle);
        if (speech != null) { speech.stop(); speech.shutdown(); speech = null; }
        if (fallback != null) { fallback.release(); fallback = null; }
    }

    private static void beep() {
        Context context = app;
        if (context == null || !enabled(context)) return;
        try {
            // Only one tone generator exists at a time. A new beep releases the previous one, and
            // the delayed release frees this one only if no later beep replaced it.
            if (fallback != null) fallback.release();
            ToneGenerator local = fallback = new ToneGenerator(AudioManager.STREAM_MUSIC, 100);
            local.startTone(ToneGenerator.TONE_DTMF_5, 1200);
            main.postDelayed(() -> { if (fallback == local) { local.release(); fallback = null; } }, 1500);
        } catch (RuntimeException ignored) { fallback = null; }
    }

    private static void say(Context context, String text) {
        if (!enabled(context)) return;
        prepare(context); main.removeCallbacks(idle); main.postDelayed(idle, 60_000);
        if (!ready) {
            if (failed) beep(); // Speech engine unavailable: fall back to a tone.
            else pending = text; // The brief engine-init window queues only the latest state.
            return;
        }
        Bundle params = new Bundle();
        params.putFloat(TextToSpeech.Engine.KEY_PARAM_VOLUME, 1f);
        // QUEUE_FLUSH cuts off any prompt still playing, and an immediate ERROR falls back to a
        // beep.
        if (speech.speak(text, TextToSpeech.QUEUE_FLUSH, params,
                "trip-" + SystemClock.elapsedRealtime()) == TextToSpeech.ERROR) beep();
    }

    static void action(Context context) { }

    static void started(Context context) { say(context, "Начало рейса."); }
    static void resumed(Context context) { say(context, "Вы на маршруте. Рейс возобновлён."); }
    static void finished(Context context) { say(context, "Рейс прекращён."); }
    static void paused(Context context) { say(context, "Рейс на паузе."); }
    static void terminal(Context context) { say(context, "Вы достигли конечной остановки. Рейс прекращён."); }
    static void error(Context context) { say(context, "Не удалось выполнить действие с рейсом. Проверьте сообщение на экране."); }

    static void observeRoute(Context context, RouteGuard.Result result, long nowMillis) {
        String selectedRoute = DriverData.prefs(context).getString("route-id", "");
        // A change of selected route starts a fresh RouteSoundPolicy, so state from the previous
        // route does not carry over.
        if (!selectedRoute.equals(route)) { route = selectedRoute; routePolicy = new RouteSoundPolicy(); }
        int prompt = routePolicy.accept(result, nowMillis);
        // The enter question is asked only when no trip is running and auto-start is off. The
        // leave prompt is spoken only during a running trip.
        if (prompt == RouteSoundPolicy.ENTER && !TrackingService.isRunning()
                && !DriverData.prefs(context).getBoolean("auto-start-on-route", false))
            say(context, "Вы на маршруте. Хотите начать рейс?");
        if (prompt == RouteSoundPolicy.LEAVE && TrackingService.isRunning())
            say(context, "Вы сошли с маршрута. Вернитесь на маршрут. Рейс на паузе.");
    }

    /**
     * Turns off click sounds on the view and, recursively, on every descendant.
     */
    static void bind(View view) {
        view.setSoundEffectsEnabled(false);
        if (view instanceof ViewGroup) for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++)
            bind(((ViewGroup) view).getChildAt(i));
    }
}
