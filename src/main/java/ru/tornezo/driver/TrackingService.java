/*
 * Runs one trip as a foreground location service. A "start" command first checks that the start
 * position lies on the selected route, using either a BLE stop fix or a GPS fix. After that, a
 * 5-second tick on the main looper builds a point and hands it to a single-thread executor, which
 * queues the point and uploads the whole queued batch. GPS trips react to each fix through the
 * location listener, and BLE-only trips follow the beacon estimate inside the tick; either kind
 * may pause, resume or reach the terminal stop. The static flags and the `current` instance let
 * static callers query the trip or stop it, and `finish` clears all of them.
 */
package ru.tornezo.driver;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ServiceInfo;
import android.location.Location;
import android.location.LocationListener;
import android.location.LocationManager;
import android.os.Handler;
import android.os.IBinder;
import android.os.Looper;
import android.os.SystemClock;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import javax.net.ssl.HttpsURLConnection;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/** Foreground trip: a route-checked point every 5 s into TrackingQueue, uploaded to the site. */
public final class TrackingService extends Service {
    /**
     * Endpoint that receives each batch of queued points by POST.
     */
    private static final String TRACK_URL = "https://bus.transit.example/transport/driver-track.php";
    private static final String CHANNEL = "tracking";
    /**
     * Shared by startForeground and every status update, so each new text replaces the same
     * notification.
     */
    private static final int NOTIFICATION = 1200;
    /**
     * Set in onCreate and cleared in onDestroy only while it still points at this instance; the
     * static helpers check it for null before use.
     */
    private static TrackingService current;
    /**
     * Read by the static accessors from any caller and reset together by finish.
     */
    private static boolean running, paused, bleOnly;

    /**
     * The tick, the listener callbacks and the results that upload posts back all run on the main
     * looper.
     */
    private final Handler handler = new Handler(Looper.getMainLooper());
    /** Queue writes and uploads run one after another on this thread. */
    private final ExecutorService network = Executors.newSingleThreadExecutor();
    /**
     * A single listener object, so removeUpdates in listen and finish removes the same
     * registration that requestLocationUpdates made.
     */
    private final LocationListener listener = this::accept;
    private TrackingQueue queue;
    private LocationManager locations;
    private RouteGuard guard;
    private RouteGuard.Departure departure;
    private RouteGuard.Arrival arrival;
    private BleEstimate estimate;
    /**
     * The last GPS fix taken, first set by onRoute at a GPS start; point() reads it for GPS trips.
     */
    private Location fix;
    /**
     * Direction of the last route result that allowed a start; point() sends it with GPS points.
     */
    private String variant = "", direction = "";
    /**
     * resumeByItself allows a pause to lift without a "resume" command; foreground gates
     * notifications, so no notify happens after stopForeground.
     */
    private boolean automatic, resumeByItself, foreground;
    /**
     * Last position on the route, NaN until a trip starts; an automatic trip saves it as the place
     * where it ended.
     */
    private double placeLat = Double.NaN, placeLon = Double.NaN;

    /**
     * Reschedules itself every 5000 ms while running, and keeps doing so while paused, so a BLE
     * pause can still lift itself.
     */
    private final Runnable tick = new Runnable() {
        @Override public void run() {
            if (!running) return;
            if (bleOnly) followBeacons(SystemClock.elapsedRealtime());
            // followBeacons can reach the terminal stop and finish the trip, so running is checked
            // again before a point is built.
            if (!running) return;
            if (!paused) {
                // Built on the main thread from the current state and possibly null; upload still
                // runs, so earlier queued points are sent anyway.
                JSONObject point = point();
                network.execute(() -> upload(point));
            }
            handler.postDelayed(this, 5000);
        }
    };

    static boolean isRunning() { return running; }
    /**
     * Both report false outside a trip, whatever the flags hold.
     */
    static boolean isPaused() { return running && paused; }
    static boolean isBleOnly() { return running && bleOnly; }

    static BleEstimate.Position blePosition() {
        TrackingService service = current;
        // Null outside a BLE-only trip; otherwise the beacon estimate at the present elapsed time.
        return service == null || !isBleOnly() ? null : service.estimate.position(SystemClock.elapsedRealtime());
    }

    /** Without a trip it still stops a lone transmission of the phone tag. */
    static void requestStop(Context context) {
        TrackingService service = current;
        // With no running service there is no trip to finish, so only the tag transmission is
        // stopped.
        if (!running || service == null) { PhoneTagService.stopTransmission(context); return; }
        DriverSounds.finished(service);
        // Null text: the trip ends without writing a final status.
        service.finish(null);
    }

    static void geolocationChanged() {
        TrackingService service = current;
        // BLE-only trips ignore geolocation changes, because they take no GPS updates.
        if (running && service != null && !bleOnly) service.geolocation();
    }

    static Intent command(Context context, Location fix, String action) {
        // The location extra may be null; onRoute then refuses a GPS start or resume.
        return new Intent(context, TrackingService.class).setAction(action).putExtra("location", fix);
    }

    @Override public void onCreate() {
        super.onCreate();
        // Published before any command arrives, so the static helpers can reach this instance.
        current = this;
        queue = new TrackingQueue(this);
        locations = getSystemService(LocationManager.class);
        getSystemService(NotificationManager.class).createNotificationChannel(new NotificationChannel(CHANNEL,
                "Рейс", NotificationManager.IMPORTANCE_LOW));
    }

    @Override public IBinder onBind(Intent intent) { return null; }

    @Override public int onStartCommand(Intent intent, int flags, int startId) {
        String action = intent == null ? null : intent.getAction();
        // Each action is honoured only in its state: "start" only while idle, "resume" only during
        // a paused trip.
        if ("start".equals(action) && !running) start(intent);
        else if ("resume".equals(action) && running && paused) resume(intent);
        else if (!running) stopSelf();
        // The service is not recreated after the system kills it, so a trip never restarts without
        // a new command.
        return START_NOT_STICKY;
    }

    private void start(Intent intent) {
        // Foreground first: a refused start must still answer startForegroundService.
        startForeground(NOTIFICATION, notification("Начало рейса…"), ServiceInfo.FOREGROUND_SERVICE_TYPE_LOCATION);
        // Lets status() post notifications from now on.
        foreground = true;
        variant = DriverData.prefs(this).getString("route-variant", "");
        // The route check for the selected variant, built from the stored route.
        guard = RouteSnapshot.read(DriverData.route(this), variant);
        // Released again in finish, which also runs for a refused start.
        StopReferenceMonitor.acquire(this, this);
        double[] place = onRoute(intent);
        if (place == null) {
            DriverSounds.error(this);
            // running is still false here, so finish neither stops the transmission nor sets the
            // auto-start hold.
            finish("Рейс не начат: положение не на выбранном маршруте");
            return;
        }
        // A BLE-only trip is chosen by the presence of the ble_reference extra, not by its value.
        running = true; paused = false; bleOnly = intent.hasExtra("ble_reference");
        automatic = intent.getBooleanExtra("automatic", false);
        placeLat = place[0]; placeLon = place[1];
        departure = new RouteGuard.Departure();
        // The arrival check starts from the start place at the start time.
        arrival = new RouteGuard.Arrival(place[0], place[1], SystemClock.elapsedRealtime());
        if (bleOnly) {
            estimate = new BleEstimate(guard);
            // The estimate is seeded with the stop fix that allowed the start.
            estimate.accept(StopReferenceMonitor.routeFix(guard), variant);
        } else listen();
        startService(new Intent(this, PhoneTagService.class).setAction(PhoneTagService.START));
        DriverSounds.started(this);
        status(label());
        // The first tick runs at once; later ones follow every 5 s.
        handler.post(tick);
    }

    /** A manual trip continues only here, after its position is checked again. */
    private void resume(Intent intent) {
        // A GPS trip needs satellites again: stop beacons alone never give it a point.
        if (!bleOnly && intent.hasExtra("ble_reference") || onRoute(intent) == null) {
            DriverSounds.error(this);
            status(bleOnly ? "Рейс на паузе: вернитесь на маршрут"
                    : "Рейс на паузе: нужны спутниковые координаты на маршруте");
            return;
        }
        resumed();
    }

    /** The start point of a command on the route: the BLE stop fix it names, or its GPS fix. */
    private double[] onRoute(Intent intent) {
        // A BLE reference must name the stop fix the monitor holds now, and that beacon position
        // must allow a start on the variant.
        String reference = intent.getStringExtra("ble_reference");
        if (reference != null) {
            BleRouteFix ble = StopReferenceMonitor.routeFix(guard);
            return ble != null && reference.equals(ble.id) && guard.beacon(ble.latitude, ble.longitude, variant).canStart()
                    ? new double[]{ble.latitude, ble.longitude} : null;
        }
        Location location = intent.getParcelableExtra("location", Location.class);
        // The GPS fix must allow a start; only then does it become the trip's fix.
        if (location == null || !evaluate(location).canStart()) return null;
        fix = location;
        return new double[]{location.getLatitude(), location.getLongitude()};
    }

    private RouteGuard.Result evaluate(Location location) {
        // Missing accuracy is passed as -1 and missing bearing as NaN. The age is in milliseconds,
        // so a fix taken 2.5 s ago gives (2_500_000_000 ns) / 1_000_000 = 2500.
        RouteGuard.Result result = guard.evaluate(location.getLatitude(), location.getLongitude(),
                location.hasAccuracy() ? location.getAccuracy() : -1,
                (SystemClock.elapsedRealtimeNanos() - location.getElapsedRealtimeNanos()) / 1_000_000,
                location.hasBearing() ? location.getBearing() : Double.NaN, variant);
        // The direction only follows results that could start, so a fix off the route keeps the
        // last good direction.
        if (result.canStart()) direction = result.direction;
        return result;
    }

    private void listen() {
        // Removed first, so each call leaves at most one registration, and none at all while
        // geonavigation is off.
        locations.removeUpdates(listener);
        if (!GeoNavigation.enabled(this)) return;
        try {
            // GPS updates at most once a second with no minimum distance. If the request throws,
            // the trip goes on without GPS updates.
            locations.requestLocationUpdates(LocationManager.GPS_PROVIDER, 1000, 0, listener, Looper.getMainLooper());
        } catch (SecurityException | IllegalArgumentException ignored) { }
    }

    private void geolocation() {
        listen();
        // With geonavigation on, re-registering is all that is needed.
        if (GeoNavigation.enabled(this)) return;
        // byItself false: the geonavigation pause never lifts by itself.
        if (!paused) pause("Рейс на паузе: геонавигация отключена", false);
        // Turning it back on leaves the trip paused until "resume".
        resumeByItself = false;
    }

    private void accept(Location location) {
        // Fixes are dropped outside a GPS trip and when GeoNavigation.accepts refuses their
        // timestamp.
        if (!running || bleOnly || !GeoNavigation.accepts(this, location.getElapsedRealtimeNanos())) return;
        fix = location;
        placeLat = location.getLatitude(); placeLon = location.getLongitude();
        RouteGuard.Result result = evaluate(location);
        // Fix time in milliseconds of elapsed realtime, the clock the departure and arrival checks
        // are fed.
        long at = location.getElapsedRealtimeNanos() / 1_000_000;
        // Departure is fed every fix, paused or not; resumed() replaces it with a fresh one.
        boolean departed = departure.accept(result, at);
        // While paused, only an automatic resume is possible. Otherwise leaving the route pauses
        // the trip before the arrival check can end it.
        if (paused) {
            if (resumeByItself && result.canStart()) resumed();
        } else if (departed) {
            pause("Рейс на паузе: сход с маршрута", true);
        } else if (!arrival.accept(result, placeLat, placeLon, 0, at).isEmpty()) terminal();
    }

    /** A BLE-only trip follows the estimate from the stop beacons and pauses when it expires. */
    private void followBeacons(long now) {
        BleRouteFix ble = StopReferenceMonitor.routeFix(guard);
        // The estimate is fed the current stop fix, which may be null; position() then says
        // whether it is still fresh.
        estimate.accept(ble, variant);
        BleEstimate.Position position = estimate.position(now);
        if (position == null) {
            // An expired estimate pauses the trip; it lifts by itself only for automatic trips.
            if (!paused) pause("Рейс на паузе: нет свежей геометки маршрута", true);
            return;
        }
        if (paused && resumeByItself) resumed();
        // Without a current stop fix the trip goes on, but neither the place nor the arrival check
        // is updated.
        if (paused || ble == null) return;
        placeLat = ble.latitude; placeLon = ble.longitude;
        // The arrival check uses the beacon result in the estimate's direction, timed by the same
        // elapsed clock as the tick.
        if (!arrival.acceptBeacon(guard.beacon(ble.latitude, ble.longitude, position.direction),
                ble.latitude, ble.longitude, now).isEmpty()) terminal();
    }

    private void pause(String text, boolean byItself) {
        paused = true;
        // A pause lifts by itself only on an automatic trip and only when the position caused it.
        resumeByItself = automatic && byItself;
        // Any dwell counted at the terminal is dropped, so arrival must be seen again after the
        // pause.
        arrival.resetDwell();
        DriverSounds.paused(this);
        status(text);
    }

    private void resumed() {
        paused = false;
        // A fresh departure check, so fixes from before the pause cannot cause a new pause.
        departure = new RouteGuard.Departure();
        DriverSounds.resumed(this);
        status("Рейс возобновлён");
    }

    private void terminal() {
        DriverSounds.terminal(this);
        finish("Конечная остановка · рейс завершён");
    }

    private String label() { return bleOnly ? "Рейс по BLE идёт" : "Рейс идёт"; }

    /** Null when a GPS trip has no fresh fix. */
    private JSONObject point() {
        try {
            // Seconds since the epoch, so 12_345_678 ms becomes 12_345.
            JSONObject point = new JSONObject().put("recorded_at", System.currentTimeMillis() / 1000L)
                    .put("route_id", DriverData.prefs(this).getString("route-id", ""))
                    .put("carrier_id", DriverData.prefs(this).getString("carrier-id", ""));
            if (bleOnly) {
                BleEstimate.Position position = estimate.position(SystemClock.elapsedRealtime());
                // A stale estimate gives null, so no point is added to the queue.
                return position == null ? null : point.put("latitude", position.latitude)
                        .put("longitude", position.longitude).put("direction", position.direction)
                        .put("source", "ble_estimate").put("phase", position.phase).put("stop_id", position.stationId);
            }
            // Age of the fix in milliseconds; LocationGate.fresh decides from it and the
            // coordinates whether the fix still counts.
            long age = (SystemClock.elapsedRealtimeNanos() - fix.getElapsedRealtimeNanos()) / 1_000_000;
            if (!LocationGate.fresh(fix.getLatitude(), fix.getLongitude(), age)) return null;
            point.put("latitude", fix.getLatitude()).put("longitude", fix.getLongitude()).put("direction", direction);
            // Accuracy, speed and bearing are sent only when the fix carries them.
            if (fix.hasAccuracy()) point.put("accuracy", fix.getAccuracy());
            if (fix.hasSpeed()) point.put("speed", fix.getSpeed());
            if (fix.hasBearing()) point.put("bearing", fix.getBearing());
            return point;
        } catch (JSONException e) { return null; }
    }

    /** Runs on the network thread; earlier points, also of past trips, go first with their own time. */
    private void upload(JSONObject point) {
        String text;
        try {
            // The point is queued before sending, so a failed upload keeps it for the next tick or
            // the next trip.
            if (point != null) queue.add(point);
            JSONArray points = queue.batch();
            // An empty queue sends nothing and leaves the status unchanged.
            if (points.length() == 0) return;
            byte[] body = new JSONObject()
                    .put("installation_id", DriverData.prefs(this).getString("tracking-installation", ""))
                    .put("points", points).toString().getBytes(StandardCharsets.UTF_8);
            HttpsURLConnection connection = (HttpsURLConnection) new URL(TRACK_URL).openConnection();
            try {
                connection.setConnectTimeout(10_000);
                connection.setReadTimeout(10_000);
                // A redirect is not followed; its code is not 200, so it counts as a failed send.
                connection.setInstanceFollowRedirects(false);
                connection.setRequestMethod("POST");
                connection.setDoOutput(true);
                // The body length is known, so it is streamed with a fixed Content-Length.
                connection.setFixedLengthStreamingMode(body.length);
                connection.setRequestProperty("Content-Type", "application/json");
                connection.setRequestProperty("X-Bus-Tracker-Key",
                        DriverData.prefs(this).getString("tracking-key", ""));
                try (OutputStream output = connection.getOutputStream()) { output.write(body); }
                int code = connection.getResponseCode();
                // A refused key ends the trip on the main thread and marks the device revoked. The
                // points stay queued, and no status is posted.
                if (code == HttpsURLConnection.HTTP_UNAUTHORIZED || code == HttpsURLConnection.HTTP_FORBIDDEN) {
                    handler.post(() -> {
                        if (!running) return;
                        finish(null);
                        ManagedDevice.revoked(this);
                    });
                    return;
                }
                if (code != HttpsURLConnection.HTTP_OK) throw new IOException("HTTP " + code);
                JSONObject reply;
                try (InputStream input = connection.getInputStream()) {
                    // At most 65_536 bytes of the reply are read and parsed.
                    reply = new JSONObject(new String(input.readNBytes(65_536), StandardCharsets.UTF_8));
                }
                // A reply without ok true counts as a failure and leaves the queue as it was.
                if (!reply.optBoolean("ok")) throw new IOException("Точки не приняты");
                // The queue drops what the reply's acknowledged value covers; if that value is
                // missing, a JSONException goes to the failure branch below.
                queue.acknowledge(reply.getLong("acknowledged"));
            } finally { connection.disconnect(); }
            text = label() + " · точки переданы, в очереди: " + queue.count();
        } catch (Exception e) {
            text = "Нет связи с сайтом · точки сохранены в очереди: " + queue.count();
        }
        String status = text;
        // Posted only while the trip runs unpaused, so a pause or final message is not
        // overwritten.
        handler.post(() -> { if (running && !paused) status(status); });
    }

    private void status(String text) {
        // The text is always stored for the screens; a notification follows only while in the
        // foreground.
        DriverData.prefs(this).edit().putString("tracking-status", text).apply();
        if (foreground) getSystemService(NotificationManager.class).notify(NOTIFICATION, notification(text));
    }

    private Notification notification(String text) {
        // Tapping the notification opens the main screen.
        PendingIntent open = PendingIntent.getActivity(this, 0, new Intent(this, MainActivity.class),
                PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE);
        return new Notification.Builder(this, CHANNEL).setSmallIcon(R.drawable.ic_beacon_notification)
                .setContentTitle("Рейс").setContentText(text).setContentIntent(open)
                .setOngoing(true).setOnlyAlertOnce(true).build();
    }

    /** Ends the trip (or a refused start); unsent points stay queued for the next trip. */
    private void finish(String text) {
        // Taken before the flags are cleared; it tells an ended trip from a refused start.
        boolean ended = running;
        running = false; paused = false; bleOnly = false;
        // Drops the pending tick and any status or revocation posts still waiting from upload.
        handler.removeCallbacksAndMessages(null);
        locations.removeUpdates(listener);
        StopReferenceMonitor.release(this);
        if (ended) {
            PhoneTagService.stopTransmission(this);
            // A new automatic start waits until the phone has left the place where this one ended.
            if (automatic) DriverData.prefs(this).edit().putBoolean("auto-start-hold", true)
                    .putString("auto-stop-lat", Double.toString(placeLat))
                    .putString("auto-stop-lon", Double.toString(placeLon)).apply();
        }
        if (text != null) status(text);
        // Without the foreground check, a second finish (from onDestroy) would stop a foreground
        // state that is already gone.
        if (foreground) stopForeground(STOP_FOREGROUND_REMOVE);
        foreground = false;
        stopSelf();
    }

    @Override public void onDestroy() {
        finish(null);
        // Closed after the uploads already queued.
        network.execute(queue::close);
        network.shutdown();
        // Cleared only if no newer instance has taken its place.
        if (current == this) current = null;
        super.onDestroy();
    }
}
