package ru.tornezo.driver;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Application;
import android.bluetooth.BluetoothManager;
import android.bluetooth.le.AdvertiseData;
import android.content.Intent;
import android.os.BatteryManager;
import android.os.Looper;
import android.os.ParcelUuid;

import java.time.Duration;
import java.util.ArrayList;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.annotation.Config;
import org.robolectric.shadow.api.Shadow;

import stubs.ble.ControllerShadow;

/** J13: the phone as a transport tag, its advertising sets kept by the Bluetooth controller's stand-in. */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = ControllerShadow.class)
public final class PhoneTagServiceTest {
    private final Application app = RuntimeEnvironment.getApplication();

    private void battery(int level) {
        // A sticky battery broadcast with scale 100, so the level is a percentage; the service
        // reads level and voltage from it.
        app.sendStickyBroadcast(new Intent(Intent.ACTION_BATTERY_CHANGED).putExtra(BatteryManager.EXTRA_LEVEL, level)
                .putExtra(BatteryManager.EXTRA_SCALE, 100).putExtra(BatteryManager.EXTRA_VOLTAGE, 3900));
    }

    @Test public void startAdvertisesBothFramesRefreshesTelemetryAndStopEndsIt() {
        shadowOf(app).grantPermissions(Manifest.permission.BLUETOOTH_ADVERTISE, Manifest.permission.BLUETOOTH_CONNECT);
        // The status below shows the first three values as ID 104201, a 250 ms interval and -6 dBm
        // requested power.
        PhoneTagCodec.Settings settings = new PhoneTagCodec.Settings(104201, 250, -6, 2, -59, 1, 0);
        PhoneTagStore.save(app, settings);
        ControllerShadow controller = Shadow.extract(app.getSystemService(BluetoothManager.class).getAdapter());
        // Bluetooth must be on for the service to advertise.
        controller.setEnabled(true);
        battery(90);
        ServiceController<PhoneTagService> tag = Robolectric.buildService(PhoneTagService.class,
                new Intent(app, PhoneTagService.class).setAction(PhoneTagService.START)).create().startCommand(0, 1);
        // Runs what the start posted to the main looper, so advertising is set up before the
        // checks.
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals("Передача включена · ID 104201\nЗапрошено -6 dBm · интервал 250 мс"
                + "\nBeacon + телеметрия: фактически -6 dBm\niBeacon: фактически -6 dBm", tag.get().status());
        // The sets in the controller's order: telemetry service data first, the iBeacon frame
        // second.
        List<AdvertiseData> sets = new ArrayList<>(controller.sets().values());
        ParcelUuid telemetry = new ParcelUuid(BeaconProtocol.TELEMETRY_SERVICE);
        assertArrayEquals(PhoneTagCodec.telemetry(settings, -6, 90, 3900, false), sets.get(0).getServiceData().get(telemetry));
        // The iBeacon payload sits under manufacturer id 76.
        assertArrayEquals(PhoneTagCodec.iBeacon(settings), sets.get(1).getManufacturerSpecificData().get(76));

        battery(80);
        // A minute of looper time lets the telemetry refresh pick up the new level of 80.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(60));
        assertArrayEquals(PhoneTagCodec.telemetry(settings, -6, 80, 3900, false),
                controller.sets().values().iterator().next().getServiceData().get(telemetry));

        // «Остановить» of the notification.
        tag.get().onStartCommand(shadowOf(shadowOf(tag.get()).getLastForegroundNotification().actions[0].actionIntent).getSavedIntent(), 0, 2);
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals("Передача выключена", tag.get().status());
        assertFalse(PhoneTagService.isTransmitting());
        assertTrue(controller.sets().isEmpty());
        // The service stops itself as well as ending transmission.
        assertTrue(shadowOf(tag.get()).isStoppedBySelf());
        tag.destroy();
    }
}
