package ru.tornezo.driver;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;
import static ru.tornezo.driver.Screen.drive;
import static ru.tornezo.driver.Screen.fix;

import android.Manifest;
import android.app.Application;
import android.content.Intent;
import android.os.Looper;

import java.nio.ByteBuffer;
import java.util.function.BooleanSupplier;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;

import ru.tornezo.provision.ProvisioningClient;
import stubs.site.SiteStub;

/** Trips on route 12 of the site's stand-in, direction «forward»: Вокзал (start) … Университет (terminal). */
@RunWith(RobolectricTestRunner.class)
public final class TrackingServiceTest {
    private final Application app = RuntimeEnvironment.getApplication();
    private ServiceController<TrackingService> trip;

    /** A bound device whose driver chose the route's direction «forward». */
    @Before public void boundDevice() throws Exception {
        shadowOf(app).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION, Manifest.permission.ACCESS_COARSE_LOCATION);
        ManagedDevice.apply(app, ProvisioningClient.claim(app, "navigator", SiteStub.shared().code("navigator"), "navigator"));
        Screen.catalogue().putString("route-variant", "forward").commit();
    }

    @After public void end() {
        if (trip != null) trip.destroy();
        StopReferenceMonitor.release(this);
    }

    /**
     * Creates the service and delivers the intent with start id 1. The controller is kept so end()
     * can destroy it.
     */
    private void start(Intent intent) { trip = Robolectric.buildService(TrackingService.class, intent).create().startCommand(0, 1); }

    /** Waits in real time for the network threads, running what they post to the main thread. */
    private static void await(BooleanSupplier done) throws InterruptedException {
        // Unlike Screen.await, idle() runs only work that is already due and does not move the
        // looper clock. At most 200 tries of 50 ms gives about ten seconds.
        for (int i = 0; i < 200 && !done.getAsBoolean(); i++) {
            Thread.sleep(50);
            shadowOf(Looper.getMainLooper()).idle();
        }
        assertTrue(done.getAsBoolean());
    }

    /**
     * An empty string means no status has been stored yet.
     */
    private String status() { return DriverData.prefs(app).getString("tracking-status", ""); }

    /**
     * Opens the queue only to count its points, and try-with-resources closes it again.
     */
    private int queued() { try (TrackingQueue queue = new TrackingQueue(app)) { return queue.count(); } }

    @Test public void gpsTripUploadsPointsThatTheSiteAcknowledges() throws Exception {
        start(TrackingService.command(app, fix(55.78, 49.1), "start"));
        assertTrue(TrackingService.isRunning());
        assertNotNull(shadowOf(trip.get()).getLastForegroundNotification());
        // Starting a trip also starts the phone-tag service with its START action.
        assertEquals(PhoneTagService.START, shadowOf(app).getNextStartedService().getAction());
        drive(fix(55.783, 49.105), 5);
        // Passes once the status reports the points as sent and the queue is empty.
        await(() -> status().startsWith("Рейс идёт · точки переданы") && queued() == 0);
    }

    @Test public void bleStartGivesBleOnlyTripWithEstimate() throws Exception {
        shadowOf(app).grantPermissions(Manifest.permission.BLUETOOTH_SCAN, Manifest.permission.BLUETOOTH_CONNECT);
        StopReferenceMonitor.acquire(app, this);
        await(() -> StopReferenceMonitor.status().contains("справочник загружен"));
        // Legacy iBeacon of «Улица Мира» (radio id 4097, 1 m RSSI −59) heard just now.
        Beacons.hear("00:11:22:33:44:55", Beacons.manufacturer(76, ByteBuffer.allocate(23)
                .put(BeaconProtocol.IBEACON_PREFIX).putInt(4097).put((byte) -59).array()), -70);
        // The intent names a stop reference instead of carrying a GPS fix.
        start(new Intent(app, TrackingService.class).setAction("start").putExtra("ble_reference", "STOP-00000000000A1002"));
        assertTrue(TrackingService.isBleOnly());
        assertEquals("STOP-00000000000A1002", TrackingService.blePosition().stationId);
    }

    @Test public void leavingTheRoutePausesAndResumeContinues() {
        start(TrackingService.command(app, fix(55.78, 49.1), "start"));
        // Three fixes at one off-route point, the first two each followed by five seconds and the
        // third by none, pause the trip.
        for (int i = 0; i < 3; i++) drive(fix(55.785, 49.09), i < 2 ? 5 : 0);
        assertTrue(TrackingService.isPaused());
        drive(fix(55.783, 49.105), 1);
        // Coming back to the route does not resume a manually started trip.
        assertTrue("a manual trip waits for «Продолжить рейс»", TrackingService.isPaused());
        // The resume command is delivered straight to onStartCommand with start id 2.
        trip.get().onStartCommand(TrackingService.command(app, fix(55.783, 49.105), "resume"), 0, 2);
        assertTrue(TrackingService.isRunning());
        assertFalse(TrackingService.isPaused());
    }

    @Test public void requestStopEndsTheTripAndKeepsUnsentPoints() throws Exception {
        SiteStub.shared().stop();
        start(TrackingService.command(app, fix(55.78, 49.1), "start"));
        await(() -> status().startsWith("Нет связи"));
        shadowOf(app).getNextStoppedService(); // the one of binding the device
        TrackingService.requestStop(app);
        assertFalse(TrackingService.isRunning());
        // Ending the trip also stops the phone-tag service.
        assertEquals(PhoneTagService.class.getName(), shadowOf(app).getNextStoppedService().getComponent().getClassName());
        assertEquals(1, queued());
    }

    @Test public void automaticTripEndsAtTheTerminalAndHoldsTheNextStart() {
        // The automatic extra marks this trip as started automatically.
        start(TrackingService.command(app, fix(55.78, 49.1), "start").putExtra("automatic", true));
        drive(fix(55.788, 49.1165), 5);
        // Three fixes at the terminal, five seconds apart, end the trip.
        for (int i = 0; i < 3; i++) drive(fix(55.7905, 49.122), 5);
        assertFalse(TrackingService.isRunning());
        assertEquals("Конечная остановка · рейс завершён", status());
        assertTrue(DriverData.prefs(app).getBoolean("auto-start-hold", false));
        // The stop point's latitude is stored as text.
        assertEquals("55.7905", DriverData.prefs(app).getString("auto-stop-lat", ""));
    }
}
