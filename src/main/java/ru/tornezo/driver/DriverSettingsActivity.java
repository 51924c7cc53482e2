/*
 * Settings screen for a driver navigator device that opens only while no trip is being tracked and
 * no phone tag is transmitting. The layout is built in code, and each checkbox writes its choice
 * to DriverData preferences as soon as it changes. Connect and refresh both call synchronize,
 * which checks its guards and runs the provisioning call on a single worker thread. It then
 * returns to the main thread to reload the profile and then the route before clearing busy. A
 * static flag shared by every instance keeps a second profile load from starting while one is
 * running.
 */
package ru.tornezo.driver;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.TextView;
import android.widget.Toast;

import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import javax.net.ssl.HttpsURLConnection;

import org.json.JSONObject;

import ru.tornezo.provision.ProvisioningClient;
import ru.tornezo.updates.AppUpdates;

public final class DriverSettingsActivity extends Activity {
    /**
     * Volatile because it is set on the main thread and cleared in the worker's finally block. It
     * is cleared as soon as the provisioning call ends, before the main-thread profile and route
     * refresh chain completes.
     */
    static volatile boolean profileUpdateInFlight;

    /**
     * A single thread, so provisioning calls from this screen run one at a time and off the main
     * thread; shut down in onDestroy.
     */
    private final ExecutorService worker = Executors.newSingleThreadExecutor();
    /**
     * Posts worker results back to the main thread, where views and busy may be touched.
     */
    private final Handler handler = new Handler(Looper.getMainLooper());
    private EditText code;
    private CheckBox satellites;
    private TextView details;
    private TextView status;
    private Button connect;
    private Button refresh;
    /**
     * Set when synchronize starts and cleared only on the main thread, after the route refresh
     * callback or after an error; render uses it to disable both buttons.
     */
    private boolean busy;
    /**
     * True while render sets the satellites box, so that programmatic change does not reach
     * GeoNavigation.setManuallyOff through the listener.
     */
    private boolean renderingNavigation;
    /**
     * Checked in onCreate, onResume, synchronize and the satellites listener, so a trip starting
     * while the screen is open still closes it.
     */
    static boolean available() { return !TrackingService.isRunning() && !PhoneTagService.isTransmitting(); }
    private void denyDuringTrip() {
        Toast.makeText(this, "Настройки доступны только после завершения рейса. Пауза не завершает рейс.", Toast.LENGTH_LONG).show();
        finish();
    }

    @Override public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Returning here leaves every view field null; onResume checks isFinishing so it does not
        // deny a second time.
        if (!available()) {
            denyDuringTrip();
            return;
        }
        // Runs on every opening, so these two keys never survive a visit to this screen.
        DriverData.prefs(this).edit().remove("driver-name").remove("plate").apply();
        ScrollView scroll = new ScrollView(this);
        LinearLayout layout = new LinearLayout(this);
        layout.setOrientation(LinearLayout.VERTICAL); layout.setPadding(24,24,24,24); scroll.addView(layout); setContentView(scroll);
        PhoneTagActivity.applyInsets(this);
        label(layout, "Подключение Навигатора", 23);
        label(layout, "Свяжитесь с диспетчером и получите код подключения.", 15);
        details = label(layout, "", 16);
        // Save is disabled so a typed access code is not restored when the activity is recreated.
        code = new EditText(this); code.setSingleLine(true); code.setHint("Код: ABCD-2345"); code.setSaveEnabled(false); layout.addView(code);
        connect = button(layout, "Подключить по коду", () -> synchronize(true));
        refresh = button(layout, "Обновить параметры с сайта", () -> synchronize(false));
        status = label(layout, "", 15);
        label(layout, "Навигация", 19);
        CheckBox soundsBox = new CheckBox(this);
        soundsBox.setText("Голосовые сообщения рейса и маршрута");
        soundsBox.setChecked(DriverSounds.enabled(this));
        layout.addView(soundsBox);
        soundsBox.setOnCheckedChangeListener((view, checked) -> DriverSounds.setEnabled(this, checked));
        label(layout, "Обычные кнопки не озвучиваются. Для речи установите русский офлайн-голос в системных настройках синтеза речи Android. Если голос недоступен, события рейса обозначаются сигналом.", 13);
        CheckBox autoStartBox = new CheckBox(this);
        autoStartBox.setText("Автоматическое начало рейса на маршруте");
        autoStartBox.setChecked(DriverData.prefs(this).getBoolean("auto-start-on-route", false));
        layout.addView(autoStartBox);
        autoStartBox.setOnCheckedChangeListener((buttonView, checked) -> DriverData.prefs(this).edit().putBoolean("auto-start-on-route", checked).apply());
        label(layout, "Автостарт работает при открытой карте и выданных разрешениях. Начатый рейс передаёт положение и работает в фоне, как ручной. Возврат после схода автоматически возобновляет рейс; на подтверждённой конечной рейс завершается после 10 секунд. После завершения новый автостарт блокируется до отъезда от места завершения.", 13);
        satellites = new CheckBox(this); satellites.setText("Спутники");
        layout.addView(satellites);
        // The stored flag is the inverse of the box: checking it calls setManuallyOff(false).
        satellites.setOnCheckedChangeListener((buttonView, checked) -> { if (!renderingNavigation && available()) GeoNavigation.setManuallyOff(this, !checked); });
        CheckBox geometryBox = new CheckBox(this);
        geometryBox.setText("Геометки · включены постоянно");
        geometryBox.setChecked(true); geometryBox.setEnabled(false); layout.addView(geometryBox);
        label(layout, "Выключение спутников отключает спутниковое и сетевое положение только в приложении. Геометки не отключаются; нужны разрешения Android и Bluetooth. В режиме «Метки» спутники не используются. Громкость сигналов регулируется уровнем «Мультимедиа» телефона.", 13);
        CheckBox trafficBox = new CheckBox(this);
        trafficBox.setText("Отслеживать транспорт этого же маршрута");
        trafficBox.setChecked(DriverData.prefs(this).getBoolean("show-route-traffic", false)); layout.addView(trafficBox);
        CheckBox sameDirectionBox = new CheckBox(this);
        sameDirectionBox.setText("Отслеживать только в попутном направлении");
        sameDirectionBox.setChecked(DriverData.prefs(this).getBoolean("same-direction", false));
        // Enabled only while route traffic is shown; the traffic listener below keeps it in step.
        sameDirectionBox.setEnabled(trafficBox.isChecked()); layout.addView(sameDirectionBox);
        trafficBox.setOnCheckedChangeListener((view, checked) -> {
            DriverData.prefs(this).edit().putBoolean("show-route-traffic", checked).apply();
            sameDirectionBox.setEnabled(checked);
        });
        sameDirectionBox.setOnCheckedChangeListener((view, checked) -> DriverData.prefs(this).edit().putBoolean("same-direction", checked).apply());
        label(layout, "Настройки сохраняются на устройстве. Показ другого транспорта пока не подключён: сейчас на карте только ваше положение.", 13);
        button(layout, "Проверить обновления", () -> startActivity(new Intent(this, DriverUpdateActivity.class)));
        label(layout, "Геометки остановок читаются автоматически, включая паузу рейса. Legacy/iBeacon — без подписи и защиты от подмены; допускаются только остановки из разрешённого справочника сайта. Secure проверяет шифрование и подпись; тестовые пакеты с коротким MAC отмечаются отдельно. Между остановками положение приблизительное. Справочник обновляется через HTTPS и хранится локально до истечения разрешения.", 13);
        button(layout, "Открыть карту", () -> finish());
        render();
        DriverSounds.bind(layout);
    }
    /**
     * Returns the view so details and status can be rewritten later.
     */
    private TextView label(LinearLayout layout, String text, int size) { TextView view = new TextView(this); view.setText(text); view.setTextSize(size); view.setPadding(0,12,0,12); layout.addView(view); return view; }
    private Button button(LinearLayout layout, String text, Runnable action) { Button button = new Button(this); button.setAllCaps(false); button.setText(text); button.setOnClickListener(view -> action.run()); layout.addView(button); return button; }

    private void render() {
        // Missing keys fall back through optLong and optString, e.g. no tag_id shows 0 and no
        // route number shows "не назначен".
        JSONObject navigator = ProvisioningClient.cached(this, "navigator"); JSONObject route = DriverData.route(this);
        renderingNavigation = true;
        satellites.setChecked(GeoNavigation.enabled(this));
        // Satellites cannot be toggled in mode 1.
        satellites.setEnabled(DriverData.prefs(this).getInt("mode", 0) != 1);
        renderingNavigation = false;
        // Whether the device is bound decides between binding details and the unbound message.
        details.setText(ManagedDevice.bound(this) ? "Метка: " + navigator.optLong("tag_id") + " · " + navigator.optString("name", "") + "\nМаршрут: " + route.optString("number", "не назначен") + " · " + route.optString("name", "") + "\nПараметры загружаются с сайта и сохраняются локально." : "Навигатор ещё не привязан. Ручная настройка ID и маршрута больше не используется.");
        // Refresh needs a not-busy screen and an existing navigator binding, while connect needs
        // only not-busy. For example, an unbound device has connect enabled and refresh disabled.
        refresh.setEnabled(!busy && ProvisioningClient.bound(this, "navigator")); connect.setEnabled(!busy);
    }

    /**
     * With claim set, an access code binds the device; without it, the existing binding is
     * refreshed. The guards run in order and each one leaves busy untouched.
     */
    private void synchronize(boolean claim) {
        if (!available()) { denyDuringTrip(); return; }
        if (AppUpdates.installationPending(this)) { status.setText("Сначала завершите или отмените обновление приложения"); return; }
        if (profileUpdateInFlight) { status.setText("Дождитесь завершения загрузки профиля"); return; }
        if (busy) return; if (TrackingService.isRunning()) { status.setText("Сначала завершите рейс"); return; }
        // Rebinding is refused while the tracking queue still holds points; try-with-resources
        // closes the queue on every path.
        if (claim) try (TrackingQueue queue = new TrackingQueue(this)) { if (queue.count() > 0) { status.setText("Есть неотправленные координаты. Завершите их передачу перед сменой привязки или обратитесь к диспетчеру."); return; } }
        // The code is read on the main thread before handing off. busy and the static flag are
        // set, and render runs, before execute, so both buttons are disabled before a second tap
        // can arrive.
        String accessCode = code.getText().toString(); busy = true; profileUpdateInFlight = true; render(); status.setText("Загрузка параметров…");
        // On any exception, an HTTP 401 during a refresh (not a claim) marks the device revoked.
        // Then busy is cleared and the exception message is shown. The finally block clears
        // profileUpdateInFlight on success and failure alike.
        worker.execute(() -> { try {
            ManagedDevice.apply(this, claim ? ProvisioningClient.claim(this, "navigator", accessCode, "navigator") : ProvisioningClient.refresh(this, "navigator", "navigator", false));
            // The profile refresh runs first and the route refresh runs inside its callback. The
            // status reports full success only when both errors are null. The code field is
            // cleared only on this path, so a failed claim keeps the typed code.
            handler.post(() -> { if (!isDestroyed()) DriverData.refresh(this, profileError -> { if (isDestroyed()) return; DriverData.refreshRoute(this, routeError -> { if (isDestroyed()) return; busy = false; render(); status.setText(profileError == null && routeError == null ? "Устройство привязано. Параметры и маршрут загружены." : "Привязка сохранена. Справочник/нитку пока не удалось обновить; повторите при наличии сети."); code.setText(""); }); }); });
        } catch (Exception e) { if (e instanceof ProvisioningClient.ProvisioningException && ((ProvisioningClient.ProvisioningException) e).status == HttpsURLConnection.HTTP_UNAUTHORIZED && !claim) ManagedDevice.revoked(this); handler.post(() -> { if (!isDestroyed()) { busy = false; render(); status.setText(e.getMessage()); } }); } finally { profileUpdateInFlight = false; } });
    }
    /**
     * Re-checks on return, since a trip or tag transmission may have started while the screen was
     * hidden.
     */
    @Override protected void onResume() { super.onResume(); if (!isFinishing() && !available()) denyDuringTrip(); }
    /**
     * Acquire here pairs with release in onStop, and is skipped when onCreate already called
     * finish.
     */
    @Override protected void onStart() { super.onStart(); if (!isFinishing()) StopReferenceMonitor.acquire(this, this); }
    @Override protected void onStop() { StopReferenceMonitor.release(this); super.onStop(); }
    /**
     * Pending posts are dropped; a worker task still running may post later, and those callbacks
     * check isDestroyed before touching views.
     */
    @Override protected void onDestroy() { worker.shutdown(); handler.removeCallbacksAndMessages(null); super.onDestroy(); }
}
