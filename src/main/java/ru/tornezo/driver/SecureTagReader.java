/*
 * Scans for BLE advertisements whose service data starts with a fixed two-byte prefix, verifies
 * each frame against a per-owner reference list, and keeps a small recency-ordered table of
 * verified sightings. start() checks binding, permissions and adapter support, then starts a scan
 * at most once every 30 seconds. Scan callbacks are posted to the main looper and handled by
 * receive(), which rate-limits decoding, enforces persisted replay watermarks and records
 * sightings. refresh() fetches the reference list on a single background thread and posts the
 * result back to the main looper. The readers prune stale sightings before answering, and a change
 * of owner (a hash of the navigator credential) wipes memory and, when it differs from the stored
 * owner, the cache.
 */
package ru.tornezo.driver;

import android.Manifest;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothManager;
import android.bluetooth.le.BluetoothLeScanner;
import android.bluetooth.le.ScanCallback;
import android.bluetooth.le.ScanFilter;
import android.bluetooth.le.ScanResult;
import android.bluetooth.le.ScanSettings;
import android.content.Context;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.os.Handler;
import android.os.Looper;
import android.os.ParcelUuid;
import android.os.SystemClock;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.security.GeneralSecurityException;
import java.util.Collections;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import javax.net.ssl.HttpsURLConnection;

import org.json.JSONArray;
import org.json.JSONObject;

import ru.tornezo.provision.ProvisioningClient;
import ru.tornezo.radio.SecureTagCodec;

/**
 * Holds no locks; scan and network results reach its fields only through posts to the main looper.
 */
final class SecureTagReader {
    private final Context context;
    private final SharedPreferences cache;
    private final Handler main = new Handler(Looper.getMainLooper());
    private final ExecutorService network = Executors.newSingleThreadExecutor();
    /**
     * Keyed by radio id and replaced as a whole by load(), so a rejected list never leaves a
     * partial mix.
     */
    private final Map<Long, Reference> references = new HashMap<>();
    /**
     * Insertion order equals acceptance order, because receive() removes before re-putting;
     * visible() and the 32-entry eviction depend on this.
     */
    private final LinkedHashMap<Long, Seen> seen = new LinkedHashMap<>();
    private BluetoothLeScanner scanner;
    private boolean active, fetching, closed;
    /**
     * attemptAt is the elapsed-realtime start of the last fetch, and 0 lets the next refresh() run
     * at once; nextScan and nextLookup are 30-second throttles; bucket is the current second for
     * the decode rate limit.
     */
    private long attemptAt, nextScan, nextLookup, bucket;
    /**
     * A server time in seconds paired with the elapsedRealtime at which it was accepted; now()
     * extrapolates from this pair.
     */
    private long syncedUnix, syncedAt;
    private long accepted;
    /**
     * owner starts empty, so the first ensureOwner() always sees a change because a hex SHA-256
     * digest is 64 characters long.
     */
    private String state = "Secure BLE · не включён", owner = "";
    private int attempts;

    SecureTagReader(Context supplied) {
        context = supplied.getApplicationContext();
        cache = context.getSharedPreferences("secure-tag-reader", Context.MODE_PRIVATE);
        // Throws IllegalStateException when the credential cannot be read, via currentOwner().
        ensureOwner();
    }

    /**
     * Hashes the UTF-8 navigator credential with SHA-256 and hex-encodes it; any failure is
     * rethrown unchecked, including inside the main-thread posts in refresh().
     */
    private String currentOwner() {
        try {
            return SecureTagCodec.hex(
                    SecureTagCodec.sha256(ProvisioningClient.credential(context, "navigator").getBytes(StandardCharsets.UTF_8)));
        } catch (Exception error) {
            throw new IllegalStateException(error);
        }
    }

    /**
     * Resets memory only when the owner changed. The cache, including replay watermarks, is wiped
     * only when the persisted owner also differs, so a restart with the same owner keeps
     * references and watermarks.
     */
    private void ensureOwner() {
        String next = currentOwner();
        if (next.equals(owner)) return;
        owner = next;
        references.clear();
        seen.clear();
        attemptAt = 0;
        syncedUnix = 0;
        if (!next.equals(cache.getString("owner", ""))) cache.edit().clear().putString("owner", next).commit();
        try {
            // A corrupt cached list is ignored and leaves references empty until a fetch succeeds.
            load(new JSONObject(cache.getString("references", "{}")));
        } catch (Exception ignored) {
        }
    }

    /**
     * Example: synced at 1,000,000 s at elapsed 50,000 ms; at elapsed 53,500 ms this returns
     * 1,000,003, truncated by integer division. Before any sync it uses the wall clock.
     */
    private long now() {
        return syncedUnix > 0 ? syncedUnix + (SystemClock.elapsedRealtime() - syncedAt) / 1_000L
                : System.currentTimeMillis() / 1_000L;
    }

    /**
     * A missing array changes nothing. Entries are built into a temporary map, so an unparsable
     * entry or a duplicate id throws before the current references are touched.
     */
    private void load(JSONObject response) throws Exception {
        JSONArray values = response.optJSONArray("references");
        if (values == null) return;
        if (values.length() > 10_000) throw new IOException("Too many references");
        Map<Long, Reference> next = new HashMap<>();
        for (int index = 0; index < values.length(); index++) {
            Reference reference = new Reference(values.getJSONObject(index));
            if (next.put(reference.radio.id, reference) != null) throw new IOException("Duplicate radio identity");
        }
        references.clear();
        references.putAll(next);
        // Existing sightings hold old Reference objects, so they are dropped with the list.
        seen.clear();
    }

    /**
     * Each blocking condition calls stop() first and then sets the state, so its message is not
     * overwritten.
     */
    void start() {
        if (closed) return;
        ensureOwner();
        if (!ManagedDevice.bound(context) || !DriverData.prefs(context).getBoolean("device-enabled", false)) {
            stop();
            state = "Secure BLE · требуется привязка Навигатора";
            return;
        }
        if (context.checkSelfPermission(Manifest.permission.BLUETOOTH_SCAN) != PackageManager.PERMISSION_GRANTED
                || context.checkSelfPermission(Manifest.permission.BLUETOOTH_CONNECT) != PackageManager.PERMISSION_GRANTED
                || context.checkSelfPermission(Manifest.permission.ACCESS_FINE_LOCATION) != PackageManager.PERMISSION_GRANTED) {
            stop();
            state = "Secure BLE · нужны разрешения Bluetooth и местоположения";
            return;
        }
        try {
            BluetoothManager manager = context.getSystemService(BluetoothManager.class);
            BluetoothAdapter adapter = manager == null ? null : manager.getAdapter();
            if (adapter == null || !adapter.isEnabled()) {
                stop();
                state = "Secure BLE · Bluetooth выключен";
                return;
            }
            if (!adapter.isLeExtendedAdvertisingSupported()) {
                stop();
                state = "Secure BLE · телефон не поддерживает Extended Advertising; доступен Legacy";
                return;
            }
            long currentTime = SystemClock.elapsedRealtime();
            if (active || currentTime < nextScan) return;
            // Set before the null-scanner check, so an unavailable scanner is also retried only
            // after 30 seconds.
            nextScan = currentTime + 30_000L;
            scanner = adapter.getBluetoothLeScanner();
            if (scanner == null) return;
            ScanFilter filter = new ScanFilter.Builder()
                    .setServiceData(new ParcelUuid(SecureTagCodec.SERVICE), new byte[]{0x52, 0x54}).build();
            ScanSettings settings = new ScanSettings.Builder()
                    .setLegacy(false).setPhy(android.bluetooth.BluetoothDevice.PHY_LE_1M_MASK)
                    .setScanMode(ScanSettings.SCAN_MODE_LOW_LATENCY).setReportDelay(0).build();
            scanner.startScan(Collections.singletonList(filter), settings, callback);
            // Starting a scan also requests references, subject to refresh()'s own throttles.
            active = true; state = "Secure BLE · поиск"; refresh();
        } catch (RuntimeException ignored) {
            state = "Secure BLE · сканирование недоступно";
        }
    }

    /**
     * These methods run off the main thread and only post work; report delay 0 means batches are
     * not expected, but they are still routed one by one. A failure clears active so a later
     * start() can retry.
     */
    private final ScanCallback callback = new ScanCallback() {
        @Override public void onScanResult(int type, ScanResult result) { main.post(() -> receive(result)); }
        @Override public void onBatchScanResults(List<ScanResult> results) { for (ScanResult result : results) onScanResult(0, result); }
        @Override public void onScanFailed(int code) { main.post(() -> { active = false; seen.clear(); state = "Secure BLE · ошибка сканирования " + code; }); }
    };

    /**
     * Checks run in order: header parse, capture age, reference match, rate limit, signature
     * decode, coordinate match, replay check, then storage.
     */
    private void receive(ScanResult result) {
        if (!active || closed || result.getScanRecord() == null) return;
        byte[] raw = result.getScanRecord().getServiceData(new ParcelUuid(SecureTagCodec.SERVICE));
        SecureTagCodec.Header header = SecureTagCodec.header(raw);
        if (header == null) return;
        long currentTime = SystemClock.elapsedRealtime(), observedAt = result.getTimestampNanos() / 1_000_000L;
        // The ScanResult timestamp shares the boot-time base of elapsedRealtime. At current
        // 100,000 ms a frame observed at 94,000 ms is 6,000 ms old and is dropped.
        if (observedAt < 0 || observedAt > currentTime || currentTime - observedAt > 5_000L) return;
        Reference reference = references.get(header.id);
        if (reference == null || reference.expires <= now() || reference.radio.revision != header.revision
                || reference.radio.generation != header.generation || reference.radio.suite != header.suite) {
            // An unknown or mismatched tag forces a refresh at most every 30 seconds, clearing
            // attemptAt to bypass the 5-minute throttle.
            if (currentTime >= nextLookup) { nextLookup = currentTime + 30_000L; attemptAt = 0; refresh(); }
            return;
        }
        // At most 32 decode attempts per second
        long second = currentTime / 1_000L;
        if (second != bucket) { bucket = second; attempts = 0; }
        // The count rises before decoding, so failed decodes also use the budget; the 33rd matched
        // frame within one second is dropped.
        if (++attempts > 32) return;
        String watermark = reference.radio.watermarkKey();
        try {
            SecureTagCodec.Packet packet = SecureTagCodec.decode(raw, reference.radio);
            // For version 2 geotag frames, the carried coordinates must equal the reference's
            // coordinates in units of 1e-7 degrees, e.g. 55.7558 becomes 557,558,000.
            if (packet.header.version == 2 && packet.header.role == 1) {
                if (Math.round(reference.latitude * 10_000_000.0) != packet.latitudeE7
                        || Math.round(reference.longitude * 10_000_000.0) != packet.longitudeE7) return;
            }
            // Replay protection: only frames newer than the stored boot/sequence are accepted
            if (!packet.newer(cache.getLong(watermark + "-boot", 0), cache.getLong(watermark + "-sequence", 0))) return;
            // The new watermark is committed synchronously before the frame is accepted, so a
            // failed write rejects the frame rather than losing replay state across restarts.
            if (!cache.edit().putLong(watermark + "-boot", header.boot)
                    .putLong(watermark + "-sequence", header.sequence).commit()) {
                state = "Secure BLE · ошибка сохранения защиты от повторов"; return;
            }
            seen.remove(header.id);
            seen.put(header.id, new Seen(reference, packet, result.getRssi(), observedAt, System.currentTimeMillis() / 1_000L));
            while (seen.size() > 32) seen.remove(seen.keySet().iterator().next());
            accepted++; state = "Secure BLE · подпись проверена · " + reference.name;
        } catch (GeneralSecurityException | IllegalArgumentException ignored) {
        }
    }

    /**
     * Skipped while closed, while a fetch is in flight, or when navigator is not bound.
     * requestOwner is captured so a result arriving after an owner change is discarded.
     */
    void refresh() {
        if (closed || fetching || !ProvisioningClient.bound(context, "navigator")) return;
        long currentTime = SystemClock.elapsedRealtime();
        if (attemptAt != 0 && currentTime - attemptAt < 300_000L) return;
        attemptAt = currentTime; fetching = true;
        String requestOwner = owner;
        network.execute(() -> {
            HttpsURLConnection connection = null;
            try {
                byte[] request = new JSONObject()
                        .put("installation_id", ProvisioningClient.installation(context, "navigator"))
                        .toString().getBytes(StandardCharsets.UTF_8);
                connection = (HttpsURLConnection) new URL("https://bus.tagservice.example/transport/tag-references.php").openConnection();
                // Redirects are not followed, so a 3xx response fails the status check below.
                connection.setInstanceFollowRedirects(false);
                connection.setConnectTimeout(10_000);
                connection.setReadTimeout(15_000);
                connection.setRequestMethod("POST");
                connection.setDoOutput(true);
                connection.setFixedLengthStreamingMode(request.length);
                connection.setRequestProperty("Content-Type", "application/json");
                connection.setRequestProperty("X-Bus-Tracker-Key", ProvisioningClient.credential(context, "navigator"));
                try (OutputStream output = connection.getOutputStream()) { output.write(request); }
                int status = connection.getResponseCode();
                // On 401 or 403 scanning stops and both the in-memory and cached lists are
                // removed; the finally block still clears fetching.
                if (status == HttpsURLConnection.HTTP_UNAUTHORIZED || status == HttpsURLConnection.HTTP_FORBIDDEN) {
                    main.post(() -> {
                        if (closed || !requestOwner.equals(currentOwner())) return;
                        stop(); references.clear(); cache.edit().remove("references").commit();
                        state = "Secure BLE · доступ к справочнику отозван";
                    });
                    return;
                }
                if (status != HttpsURLConnection.HTTP_OK) throw new IOException("HTTP " + status);
                byte[] body;
                try (InputStream input = connection.getInputStream()) {
                    // Reads one byte past the 4 MiB limit, so a body of 4,194,305 bytes shows the
                    // response is oversized.
                    body = input.readNBytes(4_194_305);
                }
                if (body.length > 4_194_304) throw new IOException("Too many references");
                JSONObject response = new JSONObject(new String(body, StandardCharsets.UTF_8));
                if (!response.optBoolean("ok") || response.optInt("protocol") != 1) {
                    throw new IOException("Invalid protocol");
                }
                main.post(() -> {
                    if (closed || !requestOwner.equals(currentOwner())) return;
                    try {
                        long anchor = response.getLong("server_time");
                        // The anchor must be at least the fixed floor and within 86,400 seconds of
                        // the device clock.
                        if (anchor < 1_700_000_000L || Math.abs(anchor - System.currentTimeMillis() / 1_000L) > 86_400L) {
                            throw new IOException("Invalid time anchor");
                        }
                        // load() runs before the cache write; if the write fails, the catch below
                        // empties the newly loaded list. The time anchor is kept only after both
                        // succeed.
                        load(response);
                        if (!cache.edit().putString("references", response.toString()).commit()) {
                            throw new IOException("Cache write failed");
                        }
                        syncedUnix = anchor; syncedAt = SystemClock.elapsedRealtime();
                    } catch (Exception ignored) {
                        references.clear(); seen.clear(); state = "Secure BLE · справочник отклонён";
                    }
                });
            } catch (Exception ignored) {
                // Transport or parse failures keep the current list; the message changes only
                // while scanning with nothing verified.
                main.post(() -> { if (active && seen.isEmpty()) state = "Secure BLE · нет связи, используется сохранённый справочник"; });
            } finally {
                if (connection != null) connection.disconnect();
                // Posted after any result post, so fetching clears only after the main thread has
                // applied the result.
                main.post(() -> fetching = false);
            }
        });
    }

    /**
     * Drops sightings stamped later than now, sightings older than 90 seconds, and sightings whose
     * reference has expired.
     */
    private void prune() {
        long currentTime = SystemClock.elapsedRealtime(), unixNow = now();
        seen.entrySet().removeIf(entry -> currentTime < entry.getValue().at || currentTime - entry.getValue().at > 90_000L
                || entry.getValue().reference.expires <= unixNow);
    }

    String visible() {
        prune();
        if (seen.isEmpty()) return "";
        Seen tag = null;
        // The last entry in insertion order is the most recently accepted tag.
        for (Seen candidate : seen.values()) tag = candidate;
        return tag.reference.name + " · " + SecureTagCodec.roleName(tag.packet.header.role)
                + " · ≈ " + String.format(Locale.getDefault(), "%.1f м", tag.distance());
    }

    /**
     * Battery voltage is shown only when bit 0 of the packet flags is set.
     */
    String status() {
        prune();
        StringBuilder text = new StringBuilder(state).append(" · принятых новых кадров: ").append(accepted);
        for (Seen tag : seen.values()) {
            text.append("\n").append(tag.reference.name).append(" · ").append(SecureTagCodec.suiteName(tag.packet.header.suite))
                    .append(" · ").append(tag.rssi).append(" dBm · ≈ ")
                    .append(String.format(Locale.getDefault(), "%.1f м", tag.distance())).append(" · ")
                    .append((tag.packet.flags & 1) != 0 ? tag.packet.millivolts + " мВ" : "АКБ неизвестна")
                    .append(" · ПО ").append(tag.packet.firmware())
                    .append(" · ").append(SystemClock.elapsedRealtime() - tag.at).append(" мс с приёма");
        }
        if (!seen.isEmpty()) {
            text.append("\nРасстояние — оценка по RSSI. UTC метки не используется; невиденные ранее записи и ретрансляция не исключены.");
        }
        return text.toString();
    }

    /**
     * True when any geotag sighting is no older than 15 seconds and its reference has not expired.
     */
    boolean hasGeoFresh() {
        prune();
        long currentTime = SystemClock.elapsedRealtime(), unixNow = now();
        for (Seen tag : seen.values()) {
            if (tag.reference.radio.role == 1 && tag.fresh(currentTime, unixNow)) return true;
        }
        return false;
    }

    /**
     * Needs an active scan. Candidates must be fresh geotags whose station id matches the pattern
     * and that the guard lets start; packet coordinates are preferred over reference ones, and the
     * latest reception wins.
     */
    BleRouteFix routeFix(RouteGuard guard) {
        if (!active || guard == null) return null;
        prune();
        long currentTime = SystemClock.elapsedRealtime(), unixNow = now();
        BleRouteFix selected = null;
        for (Seen tag : seen.values()) {
            if (tag.reference.radio.role != 1
                    || !tag.reference.stationId.matches("STOP-[0-9A-F]{16}")
                    || !tag.fresh(currentTime, unixNow)
                    || !guard.beacon(tag.reference.latitude, tag.reference.longitude, "").canStart()) continue;
            BleRouteFix candidate = new BleRouteFix(
                    tag.reference.stationId, tag.reference.name,
                    tag.packet.hasCoordinates() ? tag.packet.latitudeE7 / 10_000_000.0 : tag.reference.latitude,
                    tag.packet.hasCoordinates() ? tag.packet.longitudeE7 / 10_000_000.0 : tag.reference.longitude,
                    tag.at, tag.reference.expires, tag.rssi);
            if (selected == null || candidate.receivedAt > selected.receivedAt) selected = candidate;
        }
        return selected;
    }

    /**
     * Keeps references and nextScan, so a restart still waits out the 30-second throttle.
     */
    void stop() {
        if (scanner != null && active) {
            try { scanner.stopScan(callback); } catch (RuntimeException ignored) {}
        }
        active = false; seen.clear();
    }

    /**
     * The closed flag blocks later start(), receive(), refresh() and any posted result; pending
     * main posts are removed and the executor accepts no new tasks.
     */
    void close() { closed = true; stop(); main.removeCallbacksAndMessages(null); network.shutdown(); }

    private static final class Reference {
        final SecureTagCodec.Reference radio;
        final String name, stationId; final long expires; final Double latitude, longitude;
        /**
         * The role "geotag" maps to 1 and any other value to 2; a geotag entry must have both
         * coordinates, and they must pass LocationGate.fresh, or the whole list is rejected.
         */
        Reference(JSONObject object) throws Exception {
            radio = new SecureTagCodec.Reference(object.getLong("id"), object.getInt("suite"), "geotag".equals(object.getString("role"))
                    ? 1 : 2, object.getLong("generation"),
                    object.getLong("revision"), SecureTagCodec.unhex(object.getString("public_key")),
                    SecureTagCodec.unhex(object.getString("key")));
            name = object.getString("name");
            stationId = object.optString("station_id", "");
            expires = object.getLong("expires_at");
            latitude = object.isNull("latitude") ? null : object.getDouble("latitude");
            longitude = object.isNull("longitude") ? null : object.getDouble("longitude");
            if (radio.role == 1 && (latitude == null || longitude == null
                    || !LocationGate.fresh(latitude, longitude, 0L))) {
                throw new IllegalArgumentException("Invalid geotag coordinates");
            }
        }
    }

    private static final class Seen {
        /**
         * at is the elapsed-realtime observation time in milliseconds; receivedUnix is wall-clock
         * seconds at acceptance.
         */
        final Reference reference; final SecureTagCodec.Packet packet; final int rssi; final long at, receivedUnix;
        Seen(Reference reference, SecureTagCodec.Packet packet, int rssi, long at, long receivedUnix) {
            this.reference = reference; this.packet = packet; this.rssi = rssi; this.at = at; this.receivedUnix = receivedUnix;
        }
        /**
         * With at = 10,000, a currentTime of 25,000 is still fresh and 25,001 is not.
         */
        boolean fresh(long currentTime, long unixNow) {
            return currentTime >= at && currentTime - at <= 15_000L
                    && unixNow < reference.expires;
        }
        /**
         * Path-loss estimate with exponent 2: a one-meter value of -59 and an RSSI of -79 give
         * 10^(20/20) = 10 m.
         */
        double distance() { return Math.pow(10.0, (packet.rssiAtOneMeter - rssi) / 20.0); }
    }
}
