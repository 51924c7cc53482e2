/*
 * Runs a foreground service that makes the phone act as a BLE transponder. A START intent checks
 * permissions and Bluetooth, loads settings from PhoneTagStore and starts one or two legacy
 * advertising sets, each owned by a Slot. Each Slot first advertises the legacy service frame,
 * then swaps in its real payload through publish once the start callback arrives. The service
 * reports transmission as on only after every slot confirms its data. Callback errors, timeouts,
 * Bluetooth switching off and STOP intents all end in finish; battery broadcasts feed the
 * telemetry payload, which refresh republishes every 60 seconds.
 */
package ru.tornezo.driver;

import android.Manifest;
import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothManager;
import android.bluetooth.le.AdvertiseData;
import android.bluetooth.le.AdvertisingSet;
import android.bluetooth.le.AdvertisingSetCallback;
import android.bluetooth.le.AdvertisingSetParameters;
import android.bluetooth.le.BluetoothLeAdvertiser;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.PackageManager;
import android.os.BatteryManager;
import android.os.Binder;
import android.os.Handler;
import android.os.IBinder;
import android.os.Looper;
import android.os.ParcelUuid;

import java.util.ArrayList;
import java.util.List;

import ru.tornezo.updates.AppUpdates;

/** Foreground owner for the Android smartphone transponder. */
public final class PhoneTagService extends Service {
  static final String START = "ru.tornezo.driver.PHONE_TAG_START";
  static final String STOP = "ru.tornezo.driver.PHONE_TAG_STOP";

  private static final String CHANNEL = "phone-tag";
  private static final int NOTIFICATION = 1300;
  /**
   * Set in onCreate and cleared in onDestroy only while it still points here, so stopTransmission
   * can reach the running instance without binding.
   */
  private static PhoneTagService current;
  /**
   * Volatile so isTransmitting sees the latest value from any thread; it becomes true once
   * advertising is launched and false in finish.
   */
  private static volatile boolean transmitting;

  /**
   * Advertising callbacks, timeouts and refresh all run on this main-looper handler, so slot state
   * and flags are touched from one thread.
   */
  private final Handler handler = new Handler(Looper.getMainLooper());
  private final List<Slot> slots = new ArrayList<>();
  private final LocalBinder binder = new LocalBinder();
  private BluetoothAdapter adapter;
  private BluetoothLeAdvertiser advertiser;
  private PhoneTagCodec.Settings settings;
  private boolean foreground;
  private boolean active;
  /**
   * -1 means unknown until the first battery broadcast arrives; voltage uses 0 the same way.
   */
  private int percent = -1;
  private int voltage;
  private boolean charging;
  private String status = "Передача выключена";
  /**
   * Posted for 20 s when the slots start and removed only when every slot has confirmed its data.
   */
  private final Runnable startupTimeout = () -> fail("Нет подтверждения запуска от Bluetooth. Повторите запуск.");

  static boolean isTransmitting() { return transmitting; }
  /**
   * Finishing the live instance directly stops its advertising sets at once, and stopService still
   * ends the service even when no instance is registered.
   */
  static void stopTransmission(Context context) {
    PhoneTagService service = current;
    if (service != null) service.finish("Передача выключена");
    context.stopService(new Intent(context, PhoneTagService.class));
  }

  boolean isActive() { return active; }
  String status() { return status; }
  /**
   * For example, percent 80, voltage 0 and charging give "АКБ телефона: 80% · напряжение
   * недоступно · зарядка".
   */
  String batteryStatus() {
    return "АКБ телефона: " + (percent < 0 ? "заряд неизвестен" : percent + "%")
        + (voltage == 0 ? " · напряжение недоступно" : " · " + voltage + " мВ")
        + (charging ? " · зарядка" : "");
  }

  @Override public void onCreate() {
    super.onCreate();
    current = this;
    BluetoothManager manager = getSystemService(BluetoothManager.class);
    adapter = manager == null ? null : manager.getAdapter();
    NotificationManager notifications = getSystemService(NotificationManager.class);
    notifications.createNotificationChannel(new NotificationChannel(CHANNEL,
        "Телефон как транспортная метка", NotificationManager.IMPORTANCE_LOW));
    // ACTION_BATTERY_CHANGED is sticky, so registering delivers the last battery state right away
    // and fills percent and voltage before any telemetry is built.
    registerReceiver(batteryReceiver, new IntentFilter(Intent.ACTION_BATTERY_CHANGED),
        Context.RECEIVER_NOT_EXPORTED);
    registerReceiver(bluetoothReceiver, new IntentFilter(BluetoothAdapter.ACTION_STATE_CHANGED),
        Context.RECEIVER_EXPORTED);
  }

  @Override public IBinder onBind(Intent intent) { return binder; }

  /**
   * A null intent, as on a system restart, is treated like STOP; unknown actions just stop the
   * service, and a repeated START while active is ignored.
   */
  @Override public int onStartCommand(Intent intent, int flags, int startId) {
    if (intent == null || STOP.equals(intent.getAction())) {
      finish("Передача выключена");
      return START_NOT_STICKY;
    }
    if (!START.equals(intent.getAction())) {
      stopSelf();
      return START_NOT_STICKY;
    }
    if (active) return START_NOT_STICKY;
    try {
      if (AppUpdates.installationPending(this))
        throw new IllegalStateException("Сначала завершите или отмените обновление приложения");
      if (checkSelfPermission(Manifest.permission.BLUETOOTH_ADVERTISE) != PackageManager.PERMISSION_GRANTED
          || checkSelfPermission(Manifest.permission.BLUETOOTH_CONNECT) != PackageManager.PERMISSION_GRANTED)
        throw new IllegalStateException("Разрешите доступ к устройствам поблизости");
      // Loaded before startForeground so the notification title can show the phone ID.
      settings = PhoneTagStore.load(this);
      startForeground(NOTIFICATION, notification("Подготовка BLE-передатчика…"),
          android.content.pm.ServiceInfo.FOREGROUND_SERVICE_TYPE_CONNECTED_DEVICE);
      // Recorded right after startForeground so that, if a later check throws, finish removes the
      // notification.
      foreground = true;
      if (adapter == null || !adapter.isEnabled()) throw new IllegalStateException("Bluetooth выключен");
      if (!adapter.isMultipleAdvertisementSupported())
        throw new IllegalStateException("Этот Bluetooth-чип не поддерживает BLE-рекламу");
      advertiser = adapter.getBluetoothLeAdvertiser();
      if (advertiser == null) throw new IllegalStateException("BLE-передатчик недоступен");
      active = true;
      transmitting = true;
      status = "Запуск: ожидаем подтверждение Bluetooth…";
      // Mode 1 runs only the iBeacon set, mode 0 only the Beacon + telemetry set.
      if (settings.mode != 1) slots.add(new Slot(false));
      // Any mode other than 0 or 1, such as the default 2, adds both slots.
      if (settings.mode != 0) slots.add(new Slot(true));
      handler.postDelayed(startupTimeout, 20_000L);
      for (Slot slot : new ArrayList<>(slots)) slot.start();
      // Only the telemetry slot is refreshed, so iBeacon-only mode never schedules refresh.
      if (settings.mode != 1) handler.postDelayed(refresh, 60_000L);
    } catch (RuntimeException error) {
      // Each check above throws with its own user-facing text, and getMessage carries that text
      // into the stopped status.
      fail(error.getMessage());
    }
    return START_NOT_STICKY;
  }

  /**
   * Distinct request codes 0 and 1 keep the open and stop PendingIntents apart; the stop action
   * routes STOP back to onStartCommand.
   */
  private Notification notification(String text) {
    PendingIntent open = PendingIntent.getActivity(this, 0, new Intent(this, MainActivity.class),
        PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE);
    PendingIntent stop = PendingIntent.getService(this, 1,
        new Intent(this, PhoneTagService.class).setAction(STOP),
        PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE);
    return new Notification.Builder(this, CHANNEL).setSmallIcon(R.drawable.ic_beacon_notification)
        .setContentTitle("Транспортная метка · " + (settings == null ? "TorneZo" : settings.id))
        .setContentText(text).setContentIntent(open).setOngoing(true).setOnlyAlertOnce(true)
        .addAction(new Notification.Action.Builder(null, "Остановить", stop).build()).build();
  }

  private void fail(String reason) { finish("Передача остановлена: " + reason); }

  /**
   * Clears the flags first, so callbacks arriving during teardown fail current() and do not
   * re-enter fail; a second call finds no slots and no foreground.
   */
  private void finish(String finalStatus) {
    transmitting = false;
    active = false;
    handler.removeCallbacksAndMessages(null);
    // Slots are removed before their sets are stopped, so the resulting onAdvertisingSetStopped
    // callbacks find their slot gone and are ignored.
    List<Slot> previous = new ArrayList<>(slots);
    slots.clear();
    // Each set is stopped on its own, so an exception from one does not leave the others running.
    for (Slot slot : previous) try { if (advertiser != null) advertiser.stopAdvertisingSet(slot.callback); }
    catch (RuntimeException ignored) {}
    advertiser = null;
    status = finalStatus;
    if (foreground) stopForeground(STOP_FOREGROUND_REMOVE);
    foreground = false;
    stopSelf();
  }

  @Override public void onDestroy() {
    // Passing the existing status keeps the final message while still making sure advertising is
    // stopped.
    finish(status);
    if (current == this) current = null;
    unregisterReceiver(batteryReceiver);
    unregisterReceiver(bluetoothReceiver);
    super.onDestroy();
  }

  /**
   * Rebuilds the telemetry payload with the latest battery values; publish skips a slot whose
   * previous update is still unconfirmed.
   */
  private final Runnable refresh = new Runnable() {
    @Override public void run() {
      if (!active) return;
      for (Slot slot : new ArrayList<>(slots)) if (!slot.iBeacon) slot.publish();
      // Checked again because publish may have called fail.
      if (active) handler.postDelayed(this, 60_000L);
    }
  };

  private final BroadcastReceiver bluetoothReceiver = new BroadcastReceiver() {
    @Override public void onReceive(Context context, Intent intent) {
      try {
        // Any adapter state change is checked, and only a disabled adapter stops transmission; a
        // SecurityException from isEnabled is treated as a revoked permission.
        if (active && (adapter == null || !adapter.isEnabled())) fail("Bluetooth выключен");
      } catch (SecurityException ignored) {
        if (active) fail("Разрешение Bluetooth отозвано");
      }
    }
  };

  private final BroadcastReceiver batteryReceiver = new BroadcastReceiver() {
    @Override public void onReceive(Context context, Intent intent) {
      int level = intent.getIntExtra(BatteryManager.EXTRA_LEVEL, -1);
      int scale = intent.getIntExtra(BatteryManager.EXTRA_SCALE, -1);
      // Multiplying as a long avoids overflow; level 45 on scale 50 gives 90, and a zero scale or
      // out-of-range level gives -1.
      percent = scale <= 0 || level < 0 || level > scale ? -1 : (int) (level * 100L / scale);
      int millivolts = intent.getIntExtra(BatteryManager.EXTRA_VOLTAGE, 0);
      // Readings outside 2500–4500 mV are treated as unavailable.
      voltage = millivolts < 2500 || millivolts > 4500 ? 0 : millivolts;
      int batteryStatus = intent.getIntExtra(BatteryManager.EXTRA_STATUS, -1);
      // A full battery counts as charging.
      charging = batteryStatus == BatteryManager.BATTERY_STATUS_CHARGING
          || batteryStatus == BatteryManager.BATTERY_STATUS_FULL;
    }
  };

  public final class LocalBinder extends Binder {
    PhoneTagService service() { return PhoneTagService.this; }
  }

  /**
   * Wraps one advertising set: start launches it, onAdvertisingSetStarted stores the set and its
   * power, publish sends the payload, and onAdvertisingDataSet marks the slot ready.
   */
  private final class Slot {
    final boolean iBeacon;
    AdvertisingSet set;
    boolean ready;
    boolean updating;
    int actualPower;
    final AdvertisingSetCallback callback = new AdvertisingSetCallback() {
      // Callbacks for a slot that finish has removed, or that arrive after deactivation, are
      // ignored.
      private boolean current() { return active && slots.contains(Slot.this); }
      @Override public void onAdvertisingSetStarted(AdvertisingSet started, int txPower, int state) {
        if (!current()) return;
        if (state != AdvertisingSetCallback.ADVERTISE_SUCCESS || started == null) {
          fail("Запуск " + label() + ": " + errorName(state)
              + (settings.mode == 2
              ? ". Для «оба» нужны два свободных набора; попробуйте Beacon." : ""));
          return;
        }
        // A value outside -127..20 dBm is taken as no real report, and telemetry needs the actual
        // power.
        if (txPower < -127 || txPower > 20) {
          fail("Контроллер не сообщил фактическую мощность");
          return;
        }
        // actualPower is stored before publish because the telemetry payload embeds it.
        set = started; actualPower = txPower; publish();
      }
      @Override public void onAdvertisingDataSet(AdvertisingSet advertisingSet, int state) {
        // Accepts only the confirmation of a pending update on this slot's own set.
        if (!current() || !updating || advertisingSet != set) return;
        if (state != AdvertisingSetCallback.ADVERTISE_SUCCESS) {
          fail("Данные " + label() + ": " + errorName(state));
          return;
        }
        handler.removeCallbacks(updateTimeout);
        updating = false; ready = true;
        // In mode 2 this waits for both slots, so the status and notification change once.
        if (slots.stream().allMatch((slot) -> slot.ready)) {
          handler.removeCallbacks(startupTimeout);
          status = "Передача включена · ID " + settings.id + "\nЗапрошено "
              + settings.requestedDbm + " dBm · интервал " + settings.intervalMs + " мс";
          // Appends one line per slot with the power the controller actually used.
          for (Slot slot : slots) status += "\n" + slot.label() + ": фактически "
              + slot.actualPower + " dBm";
          if (foreground) getSystemService(NotificationManager.class).notify(NOTIFICATION,
              notification("Передача включена · " + settings.intervalMs + " мс · " + settings.requestedDbm + " dBm запрос"));
        }
      }
      @Override public void onAdvertisingEnabled(AdvertisingSet advertisingSet, boolean enabled, int state) {
        if (!current()) return;
        if (!enabled || state != AdvertisingSetCallback.ADVERTISE_SUCCESS)
          fail("Bluetooth остановил рекламу");
      }
      @Override public void onAdvertisingSetStopped(AdvertisingSet stopped) {
        if (current()) fail("Bluetooth остановил рекламный набор");
      }
    };
    /**
     * Posted by publish and removed when the data confirmation arrives.
     */
    private final Runnable updateTimeout = () -> fail("Нет подтверждения обновления " + label());

    Slot(boolean iBeacon) { this.iBeacon = iBeacon; }
    String label() { return iBeacon ? "iBeacon" : "Beacon + телеметрия"; }

    void start() {
      // The requested power may differ from what the controller reports in
      // onAdvertisingSetStarted.
      AdvertisingSetParameters parameters = new AdvertisingSetParameters.Builder()
          .setLegacyMode(true).setConnectable(false).setScannable(true)
          .setInterval(settings.intervalUnits()).setTxPowerLevel(settings.requestedDbm).build();
      // The initial payload is the legacy service frame; publish replaces it once the set has
      // started.
      AdvertiseData data = new AdvertiseData.Builder().addServiceData(new ParcelUuid(BeaconProtocol.LEGACY_SERVICE),
          PhoneTagCodec.legacy(settings)).build();
      // Callbacks are delivered on handler, so they share the main thread with the rest of the
      // service.
      advertiser.startAdvertisingSet(parameters, null, data, null, null, callback, handler);
    }

    void publish() {
      // Nothing is sent before the set exists or while an earlier update is still unconfirmed.
      if (!active || set == null || updating) return;
      try {
        AdvertiseData.Builder builder = new AdvertiseData.Builder();
        // 76 is Apple's Bluetooth company identifier used by iBeacon frames.
        if (iBeacon) builder.addManufacturerData(76, PhoneTagCodec.iBeacon(settings));
        else builder.addServiceData(new ParcelUuid(BeaconProtocol.TELEMETRY_SERVICE),
            PhoneTagCodec.telemetry(settings, actualPower, percent, voltage, charging));
        // Set before the call so that the confirmation passes the updating check in
        // onAdvertisingDataSet.
        updating = true;
        handler.postDelayed(updateTimeout, 20_000L);
        set.setAdvertisingData(builder.build());
      } catch (RuntimeException error) {
        fail("Обновление пакета: " + error.getMessage());
      }
    }
  }

  /**
   * Maps known failure codes to messages; any other code is shown as its number.
   */
  private static String errorName(int code) {
    switch (code) {
      case AdvertisingSetCallback.ADVERTISE_FAILED_DATA_TOO_LARGE: return "пакет слишком большой";
      case AdvertisingSetCallback.ADVERTISE_FAILED_TOO_MANY_ADVERTISERS: return "нет свободных рекламных наборов";
      case AdvertisingSetCallback.ADVERTISE_FAILED_ALREADY_STARTED: return "набор уже запущен";
      case AdvertisingSetCallback.ADVERTISE_FAILED_FEATURE_UNSUPPORTED: return "режим не поддерживается устройством";
      default: return "ошибка контроллера " + code;
    }
  }
}
