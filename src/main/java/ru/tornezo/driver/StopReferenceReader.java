/*
 * Scans for stop beacons over Bluetooth LE and turns authenticated frames, compact test frames and
 * unsigned legacy packets into route fixes, alongside a separate secure-tag reader. A per-owner
 * reference catalog is cached in SharedPreferences and re-downloaded over HTTPS on a single worker
 * thread; the constructor loads the cached copy, start() registers the scan, and each scan result
 * is posted to the main looper and handled by receive(). Download outcomes are also posted back to
 * the main looper, so catalog swaps and frame handling are serialized there. Callers then read the
 * results through routeFix(), hasFresh(), visible() and status(). Replay watermarks are committed
 * synchronously before any frame is acted on, and close() is final.
 */
package ru.tornezo.driver;

import android.Manifest;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothManager;
import android.bluetooth.le.BluetoothLeScanner;
import android.bluetooth.le.ScanCallback;
import android.bluetooth.le.ScanFilter;
import android.bluetooth.le.ScanRecord;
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
import java.security.MessageDigest;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Base64;
import java.util.Collections;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import javax.net.ssl.HttpsURLConnection;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import ru.tornezo.provision.ProvisioningClient;

final class StopReferenceReader {
    private final Context context;
    private final SecureTagReader secureTags;
    private final SharedPreferences cache;
    /**
     * Scan callbacks and download outcomes are funnelled through this handler, so receive() and
     * every catalog swap run one at a time on the main looper.
     */
    private final Handler main = new Handler(Looper.getMainLooper());
    /**
     * A single worker thread, together with the fetching flag, keeps at most one catalog download
     * in flight.
     */
    private final ExecutorService network = Executors.newSingleThreadExecutor();
    /**
     * Null means no signed catalog is loaded: receive() still counts radio fragments but verifies
     * nothing.
     */
    private StopReferenceProtocol codec;
    /**
     * Holds the last accepted watermark per reference id. The same instance is handed to each new
     * codec and is serialized to the cache after every accepted fragment frame.
     */
    private final Map<String, StopReferenceProtocol.Watermark> watermarks = new HashMap<>();
    /**
     * With an empty reference list, unsigned packets yield no fix until a catalog containing
     * legacy_references is loaded.
     */
    private LegacyStopProtocol legacy = new LegacyStopProtocol(Collections.emptyList());
    private BluetoothLeScanner scanner;
    private String state = "BLE остановок · не включён", lastName = "";
    private final RecentReferences seen = new RecentReferences();
    private StopReferenceProtocol.Observation latest;
    /**
     * Holds the owner hash that the server answered 401/403 for. start() refuses to scan while the
     * current owner still matches it, and an owner change resets it.
     */
    private String rejectedOwner = "";
    /**
     * fetching is true from scheduling a download until the main looper runs the reset posted in
     * the worker's finally block.
     */
    private boolean active, closed, fetching;
    /**
     * syncedUnix and syncedAt anchor now() to server time. verifyBucket is the whole-second index
     * used for the verification rate limit.
     */
    private long lastReceived, attemptAt, nextScanAt, syncedUnix, syncedAt, verifyBucket;
    private int verificationCount;
    /**
     * A lastRadioAt of -1 means no qualifying radio packet has been seen since the last stop or
     * owner reset.
     */
    private long lastRadioAt = -1, radioFragments, acceptedFrames, legacyFrames;
    /**
     * Insertion-ordered and capped at 32 entries. Removing and then re-putting an id moves it to
     * the end, so evicting the first key drops the least recently updated fix.
     */
    private final Map<String, BleRouteFix> routeFixes =
            new LinkedHashMap<>();

    /**
     * ensureOwner runs before load, so a catalog cached for a different credential is wiped first.
     * A corrupt or invalid cached catalog is ignored, which leaves codec null until a download
     * succeeds.
     */
    StopReferenceReader(Context context) {
        this.context = context.getApplicationContext();
        secureTags = new SecureTagReader(this.context);
        cache = this.context.getSharedPreferences("stop-references", Context.MODE_PRIVATE);
        ensureOwner();
        try { load(new JSONObject(cache.getString("references", "{}"))); }
        catch (Exception ignored) { }
    }

    /**
     * Returns the Base64 SHA-256 of the navigator credential, used as the identity of this cache.
     * It throws IllegalStateException only if SHA-256 is unavailable.
     */
    private String owner() {
        try {
            byte[] digest = MessageDigest.getInstance("SHA-256")
                    .digest(ProvisioningClient.credential(context, "navigator")
                            .getBytes(StandardCharsets.UTF_8));
            return Base64.getEncoder().encodeToString(digest);
        } catch (GeneralSecurityException error) { throw new IllegalStateException(error); }
    }

    /**
     * When the hash differs from the stored owner, including on first run where the stored value
     * is empty, all in-memory state is dropped. The whole preferences file, catalog and watermarks
     * included, is then cleared before the new owner is committed synchronously.
     */
    private void ensureOwner() {
        String current = owner();
        if (!current.equals(cache.getString("owner", ""))) {
            codec = null; legacy = new LegacyStopProtocol(Collections.emptyList());
            latest = null; seen.clear(); routeFixes.clear(); lastRadioAt = -1;
            radioFragments = 0; acceptedFrames = 0; legacyFrames = 0; watermarks.clear();
            attemptAt = 0; syncedUnix = 0; rejectedOwner = "";
            cache.edit().clear().putString("owner", current).commit();
        }
    }

    /**
     * Returns Unix seconds. After a sync it uses server time plus monotonic elapsed time, so
     * changing the device clock does not move it. Example: synced at 1_700_000_100 with elapsed
     * 50_000 ms; at elapsed 53_500 ms, 3_500 / 1000 gives 3, so the result is 1_700_000_103.
     */
    private long now() {
        if (syncedUnix <= 0) return System.currentTimeMillis() / 1000L;
        return syncedUnix + (SystemClock.elapsedRealtime() - syncedAt) / 1000L;
    }

    /**
     * Every validation throw happens before codec or legacy is assigned, so a rejected catalog
     * leaves the current one in place. Watermark entries for ids no longer in the catalog stay in
     * the map.
     */
    private void load(JSONObject root) throws Exception {
        ArrayList<LegacyStopProtocol.Reference> legacyRefs =
                new ArrayList<>();
        // legacy_references is optional. When present, it needs legacy_protocol 1, at most 10_000
        // entries, and every entry must have suite 0 and security "unsigned", or the whole catalog
        // is rejected.
        JSONArray legacyArray = root.optJSONArray("legacy_references");
        if (legacyArray != null) {
            if (root.optInt("legacy_protocol") != 1 || legacyArray.length() > 10_000)
                throw new IOException("Invalid Legacy catalog");
            for (int index = 0; index < legacyArray.length(); index++) {
                JSONObject value = legacyArray.getJSONObject(index);
                if (value.getInt("suite") != 0
                        || !"unsigned".equals(value.getString("security")))
                    throw new IOException("No Secure fallback");
                legacyRefs.add(new LegacyStopProtocol.Reference(
                        value.getLong("radio_id"), value.getString("station_id"),
                        value.getString("name"), value.getInt("latitude_e7"),
                        value.getInt("longitude_e7"), value.getInt("rssi_1m"),
                        value.getLong("expires_at")));
            }
        }
        LegacyStopProtocol nextLegacy = new LegacyStopProtocol(legacyRefs);
        JSONArray array = root.optJSONArray("references");
        if (array == null) throw new IOException("Missing references");
        if (array.length() > 10_000) throw new IOException("Too many references");
        ArrayList<StopReferenceProtocol.Reference> refs = new ArrayList<>();
        for (int index = 0; index < array.length(); index++) {
            JSONObject value = array.getJSONObject(index);
            String keyHex = value.getString("key");
            // Uppercase hex fails this pattern and rejects the whole catalog.
            if (!keyHex.matches("[a-f0-9]{64}")) throw new IOException("Invalid reference key");
            // 64 lowercase hex digits decode to a 32-byte key.
            byte[] key = new byte[32];
            // Each two-digit pair is parsed in base 16 and narrowed to a byte, so "ff" gives 255,
            // which is stored as -1.
            for (int byteIndex = 0; byteIndex < key.length; byteIndex++)
                key[byteIndex] = (byte) Integer.parseInt(
                        keyHex.substring(byteIndex * 2, byteIndex * 2 + 2), 16);
            refs.add(new StopReferenceProtocol.Reference(value.getString("station_id"),
                    value.getString("name"), value.getLong("revision"),
                    value.getLong("expires_at"), value.getInt("latitude_e7"),
                    value.getInt("longitude_e7"), key,
                    Base64.getDecoder().decode(value.getString("public_key"))));
        }
        // Cached watermarks store boot as an unsigned decimal string, so values with the top bit
        // set round-trip. A malformed entry is skipped on its own.
        for (StopReferenceProtocol.Reference reference : refs) {
            String previous = cache.getString("watermark-" + reference.id, "");
            if (previous.isEmpty()) continue;
            try {
                JSONObject value = new JSONObject(previous);
                watermarks.put(reference.id, new StopReferenceProtocol.Watermark(
                        value.getString("fingerprint"),
                        Long.parseUnsignedLong(value.getString("boot")),
                        value.getLong("sequence")));
            } catch (Exception ignored) { }
        }
        // latest, seen and routeFixes are reset because they may refer to references absent from
        // the new catalog.
        codec = new StopReferenceProtocol(refs, watermarks); legacy = nextLegacy; latest = null; seen.clear();
        routeFixes.clear();
    }

    /**
     * The checks run in this order: closed, owner change, device binding and the device-enabled
     * preference, server rejection, permissions, then Bluetooth adapter. Each failing check stops
     * scanning and leaves an explanatory state.
     */
    void start() {
        if (closed) return;
        ensureOwner();
        if (!ManagedDevice.bound(context) || !DriverData.prefs(context).getBoolean("device-enabled", false)) {
            stop();
            state = "BLE остановок · требуется привязка"; return;
        }
        String owner = owner();
        if (owner.equals(rejectedOwner)) {
            stop();
            state = "BLE остановок · доступ отозван"; return;
        }
        if (context.checkSelfPermission(Manifest.permission.BLUETOOTH_SCAN) != PackageManager.PERMISSION_GRANTED
                || context.checkSelfPermission(Manifest.permission.BLUETOOTH_CONNECT) != PackageManager.PERMISSION_GRANTED
                || context.checkSelfPermission(Manifest.permission.ACCESS_FINE_LOCATION) != PackageManager.PERMISSION_GRANTED) {
            stop();
            state = "BLE остановок · нужны разрешения BLE и точного местоположения";
            return;
        }
        try {
            secureTags.start();
            BluetoothManager manager = context.getSystemService(BluetoothManager.class);
            BluetoothAdapter adapter = manager == null ? null : manager.getAdapter();
            scanner = adapter == null ? null : adapter.getBluetoothLeScanner();
            if (scanner == null) {
                stop(); state = "BLE остановок · Bluetooth выключен"; return;
            }
            // An active scan is not re-registered. nextScanAt limits start attempts to one per 30
            // s, including retries after onScanFailed.
            if (active || SystemClock.elapsedRealtime() < nextScanAt) return;
            nextScanAt = SystemClock.elapsedRealtime() + 30_000;
            // The scanner ORs these filters, and each one matches only a data prefix (an empty
            // prefix accepts any payload under the UUID). receive() therefore re-checks every
            // frame.
            ScanFilter fragments = new ScanFilter.Builder()
                    .setServiceData(ParcelUuid.fromString("9f3a5c40-7b6d-4e8a-a2c4-1d7e90b5f601"), new byte[0])
                    .build();
            ScanFilter test = new ScanFilter.Builder()
                    .setManufacturerData(StopReferenceProtocol.TEST_COMPANY,
                            new byte[] { 'B', 'S', 2 })
                    .build();
            ScanFilter legacyIBeacon = new ScanFilter.Builder()
                    .setManufacturerData(76,
                            BeaconProtocol.IBEACON_PREFIX).build();
            ScanFilter legacyTelemetry = new ScanFilter.Builder()
                    .setServiceData(new ParcelUuid(BeaconProtocol.TELEMETRY_SERVICE),
                            new byte[] { 1 }).build();
            // Low latency with every match reported and no report delay, so each advertisement is
            // delivered to onScanResult individually.
            scanner.startScan(Arrays.asList(fragments, test, legacyIBeacon,
                            legacyTelemetry),
                    new ScanSettings.Builder().setScanMode(ScanSettings.SCAN_MODE_LOW_LATENCY)
                            .setCallbackType(ScanSettings.CALLBACK_TYPE_ALL_MATCHES)
                            .setReportDelay(0).build(), callback);
            active = true; state = "BLE остановок · поиск";
            refresh();
        } catch (RuntimeException error) {
            state = "BLE остановок · сканирование недоступно";
        }
    }

    /**
     * Results arrive off the main thread and are re-posted to it. onScanFailed clears the fixes
     * and schedules the next allowed start 30 s later.
     */
    private final ScanCallback callback = new ScanCallback() {
        @Override public void onScanResult(int callbackType, ScanResult result) {
            main.post(() -> receive(result));
        }
        @Override public void onBatchScanResults(List<ScanResult> results) {
            for (ScanResult result : results) onScanResult(0, result);
        }
        @Override public void onScanFailed(int errorCode) {
            main.post(() -> {
                active = false; latest = null; seen.clear(); routeFixes.clear();
                nextScanAt = SystemClock.elapsedRealtime() + 30_000;
                state = "BLE остановок · ошибка сканирования " + errorCode;
            });
        }
    };

    private void receive(ScanResult result) {
        // Results posted before stop() ran are dropped here because active is false.
        if (!active || result.getScanRecord() == null) return;
        long elapsed = SystemClock.elapsedRealtime();
        long secondBucket = elapsed / 1000;
        // The result timestamp is elapsed-realtime nanoseconds, converted to ms. Example: at
        // elapsed 100_000, a frame observed at 94_000 is 6_000 ms old and is dropped.
        long observedAt = result.getTimestampNanos() / 1_000_000;
        if (observedAt < 0 || observedAt > elapsed || elapsed - observedAt > 5_000)
            return;
        ScanRecord record = result.getScanRecord();
        // iBeacon data is tried first and telemetry service data second. The packet may be null,
        // and legacy.accept receives it regardless.
        LegacyStopProtocol.Packet legacyPacket =
                LegacyStopProtocol.iBeacon(record.getManufacturerSpecificData(76));
        if (legacyPacket == null)
            legacyPacket = LegacyStopProtocol.telemetry(record.getServiceData(
                    new ParcelUuid(BeaconProtocol.TELEMETRY_SERVICE)));
        BleRouteFix legacyFix = legacy.accept(legacyPacket, result.getRssi(),
                observedAt, elapsed, now());
        if (legacyFix != null) {
            // remove followed by put moves the fix to the newest end. legacyFrames and the state
            // text are updated even when a fresh signed fix blocks storage.
            BleRouteFix previous = routeFixes.get(legacyFix.id);
            // An unsigned fix never replaces a fresh signed one.
            if (previous == null || previous.unsigned
                    || !previous.fresh(elapsed, now())) {
                routeFixes.remove(legacyFix.id);
                routeFixes.put(legacyFix.id, legacyFix);
                seen.add(legacyFix.id, legacyFix.name + " [Legacy · без подписи]",
                        legacyFix.rssi, observedAt);
                while (routeFixes.size() > 32)
                    routeFixes.remove(routeFixes.keySet().iterator().next());
            }
            legacyFrames++; lastRadioAt = observedAt;
            state = "BLE Legacy · без подписи · " + legacyFix.name + " · "
                    + legacyFix.rssi + " dBm";
        }
        // Frames that carry only legacy data end at the following check.
        byte[] fragmentData = result.getScanRecord().getServiceData(
                ParcelUuid.fromString("9f3a5c40-7b6d-4e8a-a2c4-1d7e90b5f601"));
        byte[] test = result.getScanRecord().getManufacturerSpecificData(StopReferenceProtocol.TEST_COMPANY);
        // A compact test frame must be exactly TEST_BYTES long and start with 'B', 'S', 2. A
        // fragment must be exactly 10 bytes, with version byte 1 and a part index below PARTS.
        boolean compact = test != null && test.length == StopReferenceProtocol.TEST_BYTES
                && test[0] == 'B' && test[1] == 'S'
                && test[2] == 2;
        if (!(compact || (fragmentData != null && fragmentData.length == 10
                && fragmentData[0] == 1 && (fragmentData[1] & 0xFF) < StopReferenceProtocol.PARTS))) return;
        // Counted before the catalog check, so status shows radio activity even without a catalog.
        lastRadioAt = observedAt; radioFragments++;
        if (codec == null) return;
        // At most 8 verifications per second.
        if (secondBucket != verifyBucket) {
            verifyBucket = secondBucket; verificationCount = 0;
        }
        if (verificationCount >= 8) return;

        String address;
        // Reading the address throws if Bluetooth permission was revoked mid-scan; that stops
        // scanning entirely.
        try { address = result.getDevice().getAddress(); }
        catch (SecurityException denied) {
            stop(); state = "BLE остановок · разрешение отозвано"; return;
        }
        // Compact frames are checked with the current time only. Fragments are passed with the
        // sender address and the receive time. A null result means there is nothing to act on.
        StopReferenceProtocol.Observation observation = compact
                ? codec.compact(test, result.getRssi(), now())
                : codec.fragment(address, fragmentData, result.getRssi(),
                        elapsed, now());
        if (observation == null) return;
        verificationCount++;
        StopReferenceProtocol.Watermark replay =
                watermarks.get(observation.reference.id);
        try {
            boolean committed;
            if (compact) {
                // Compact frames need a strictly increasing timestamp per reference. Example: with
                // 1000 stored, a frame at 1000 is dropped and one at 1001 is committed. The
                // default of 0 admits the first positive timestamp.
                String replayKey = "test-watermark-" + observation.reference.id;
                long lastTimestamp = cache.getLong(replayKey, 0);
                if (observation.timestamp <= lastTimestamp) return;
                committed = cache.edit().putLong(replayKey,
                        observation.timestamp).commit();
            } else {
                // Serializes the entry for this reference from the map shared with the codec, with
                // boot written unsigned to match load().
                JSONObject nextReplay = new JSONObject()
                        .put("fingerprint", replay.fingerprint)
                        .put("boot", Long.toUnsignedString(replay.boot))
                        .put("sequence", replay.sequence);
                committed = cache.edit().putString(
                        "watermark-" + observation.reference.id,
                        nextReplay.toString()).commit();
            }
            if (!committed) {
                // Do not obey an authentic BLE frame whose replay protection
                // cannot be stored across process death.
                latest = null;
                state = "BLE остановок · не удалось сохранить защиту от повторов";
                return;
            }
        } catch (JSONException impossible) { latest = null; return; }
        latest = observation;
        lastReceived = elapsed;
        lastName = observation.reference.name;
        seen.add(observation.reference.id, observation.reference.name
                + (compact ? " [ТЕСТ]" : ""), observation.rssi, elapsed);
        routeFixes.remove(observation.reference.id);
        // Catalog coordinates are degrees times 10^7, so 422_345_678 becomes 42.2345678. The
        // compact flag is passed last so test frames stay distinguishable from signature-verified
        // ones.
        routeFixes.put(observation.reference.id, new BleRouteFix(
                observation.reference.id, observation.reference.name,
                observation.reference.latitudeE7 / 10_000_000.0,
                observation.reference.longitudeE7 / 10_000_000.0, elapsed,
                observation.reference.expiresAt, observation.rssi, compact));
        while (routeFixes.size() > 32)
            routeFixes.remove(routeFixes.keySet().iterator().next());
        acceptedFrames++;
        state = (compact ? "BLE ТЕСТ · короткий MAC, не цифровая подпись"
                : "BLE подпись проверена") + " · " + latest.reference.name
                + " · " + observation.rssi + " dBm";
    }

    /**
     * Besides ticking the secure-tag reader, this skips the download when closed, already
     * fetching, within 5 minutes of the previous attempt (0 means never), or when navigator is not
     * provisioned. Example: with attemptAt 1_000_000 and elapsed 1_200_000, the 200_000 ms gap is
     * skipped. attemptAt is set at scheduling, so failures also wait 5 minutes.
     */
    void refresh() {
        secureTags.refresh();
        long elapsed = SystemClock.elapsedRealtime();
        if (closed || fetching || (elapsed - attemptAt < 300_000 && attemptAt != 0)
                || !ProvisioningClient.bound(context, "navigator")) return;
        // The owner is captured here and compared again on the main looper, so a response fetched
        // for a previous credential is discarded.
        fetching = true; attemptAt = elapsed; String owner = owner();
        network.execute(() -> {
            try {
                String credential = ProvisioningClient.credential(context, "navigator");
                byte[] request = new JSONObject()
                        .put("installation_id", ProvisioningClient.installation(context, "navigator"))
                        .toString().getBytes(StandardCharsets.UTF_8);
                HttpsURLConnection connection = (HttpsURLConnection) new URL(
                        "https://stops.example/transport/stop-references.php").openConnection();
                try {
                    // Redirects are not followed; they fall into the non-200 error path.
                    connection.setInstanceFollowRedirects(false);
                    connection.setConnectTimeout(10_000); connection.setReadTimeout(15_000);
                    connection.setRequestMethod("POST"); connection.setDoOutput(true);
                    connection.setFixedLengthStreamingMode(request.length);
                    connection.setRequestProperty("Content-Type", "application/json");
                    connection.setRequestProperty("X-Bus-Tracker-Key", credential);
                    try (OutputStream output = connection.getOutputStream()) { output.write(request); }
                    // On 401 or 403, scanning stops, this owner is remembered as rejected, and the
                    // in-memory catalog and cached references are dropped. The cached watermarks
                    // are kept.
                    if (connection.getResponseCode() == HttpsURLConnection.HTTP_UNAUTHORIZED
                            || connection.getResponseCode() == HttpsURLConnection.HTTP_FORBIDDEN) {
                        main.post(() -> {
                            if (closed || !owner.equals(owner())) return;
                            stop(); rejectedOwner = owner;
                            codec = null; legacy = new LegacyStopProtocol(Collections.emptyList());
                            latest = null;
                            cache.edit().remove("references").apply();
                            state = "BLE остановок · доступ отозван";
                        });
                        return;
                    }
                    if (connection.getResponseCode() != HttpsURLConnection.HTTP_OK)
                        throw new IOException("HTTP " + connection.getResponseCode());
                    byte[] bytes;
                    // Read one byte past the limit to detect oversized responses.
                    try (InputStream input = connection.getInputStream()) {
                        // readNBytes stops at the limit, so at most one extra byte is ever
                        // buffered.
                        bytes = input.readNBytes(4 * 1024 * 1024 + 1);
                    }
                    if (bytes.length > 4 * 1024 * 1024)
                        throw new IOException("Too many references");
                    JSONObject root = new JSONObject(new String(bytes, StandardCharsets.UTF_8));
                    // ok must be true and protocol must be 1, both checked on the worker before
                    // anything is posted.
                    if (!root.optBoolean("ok") || root.optInt("protocol") != 1)
                        throw new IOException("Invalid protocol");
                    main.post(() -> {
                        if (closed || !owner.equals(owner())) return;
                        try {
                            long serverTime = root.getLong("server_time");
                            long localTime = System.currentTimeMillis() / 1000;
                            // server_time must be at least 1_700_000_000 and within one day of the
                            // device clock. Example: local 1_700_100_000 against server
                            // 1_700_200_000 differs by 100_000 > 86_400, so the catalog is
                            // rejected.
                            if (serverTime < 1_700_000_000L
                                    || Math.abs(serverTime - localTime) > 86_400L)
                                throw new IOException("Invalid server time");
                            // load() runs before the cache commit. If the commit fails, the catch
                            // below still drops the freshly loaded catalog from memory.
                            load(root);
                            if (!cache.edit().putString("references", root.toString()).commit())
                                throw new IOException("Cache failed");
                            syncedUnix = root.getLong("server_time");
                            syncedAt = SystemClock.elapsedRealtime();
                            if (active && latest == null)
                                state = "BLE остановок · поиск, справочник загружен";
                        } catch (Exception invalid) {
                            codec = null; legacy = new LegacyStopProtocol(Collections.emptyList());
                            latest = null; seen.clear(); routeFixes.clear();
                            state = "BLE остановок · справочник отклонён";
                        }
                    });
                } finally { connection.disconnect(); }
            } catch (Exception error) {
                // Network and protocol failures leave the loaded catalog untouched; only the
                // status text changes.
                main.post(() -> {
                    if (active && latest == null)
                        state = "BLE остановок · нет связи, используется сохранённый справочник";
                });
            } finally { main.post(() -> fetching = false); }
        });
    }

    /**
     * Calling status() also triggers refresh(), so polling it drives the periodic downloads.
     */
    String status() {
        refresh();
        if (latest == null) return state + radioDetails() + "\n\n" + secureTags.status();
        long age = SystemClock.elapsedRealtime() - lastReceived;
        return state + "\nПоследние проверенные кадры:\n"
                + String.join("\n", seen.list(SystemClock.elapsedRealtime()))
                + "\nОпорные координаты: "
                + latest.reference.latitudeE7 / 10_000_000.0 + ", "
                + latest.reference.longitudeE7 / 10_000_000.0
                + " · возраст " + age + " мс"
                + (age > RecentReferences.FRESH ? " · нет свежего кадра" : "")
                + ". Близость и Спутники ещё не подтверждены."
                + radioDetails() + "\n\n" + secureTags.status();
    }

    private String radioDetails() {
        // The -1 sentinel from lastRadioAt is shown as no packet received.
        long age = lastRadioAt < 0
                ? -1 : SystemClock.elapsedRealtime() - lastRadioAt;
        return "\nРадиофрагменты: " + radioFragments
                + " · проверенные кадры: " + acceptedFrames
                + " · Legacy без подписи: " + legacyFrames
                + "\nПоследний радиопакет: " + (age < 0 ? "нет"
                : age + " мс назад")
                + ". Возраст пакета — не BLE-пинг"
                + ".\nLegacy: координаты из справочника сайта, подмена и повтор"
                + " пакета не исключены.";
    }
    /**
     * Stored BLE fixes count only while scanning; secure tags are checked regardless.
     */
    boolean hasFresh() {
        long elapsed = SystemClock.elapsedRealtime();
        if ((active && routeFixes.values().stream().anyMatch(
                fix -> fix.fresh(elapsed, now()))) || secureTags.hasGeoFresh()) return true;
        return false;
    }

    /**
     * Starts from the secure-tag candidate. BLE fixes join only while scanning and when a guard is
     * supplied. Stale fixes are pruned in place, and each candidate must pass
     * guard.beacon(...).canStart(). Example: unsigned received at 10_000 against signed at 5_000
     * picks the signed one; two signed at 5_000 and 7_000 pick 7_000.
     */
    BleRouteFix routeFix(RouteGuard guard) {
        BleRouteFix selected = secureTags.routeFix(guard);
        if (!active || guard == null) return selected;
        long elapsed = SystemClock.elapsedRealtime();
        long currentTime = now();
        routeFixes.values().removeIf(item -> !item.fresh(elapsed, currentTime));
        for (BleRouteFix candidate : routeFixes.values()) {
            if (!guard.beacon(candidate.latitude, candidate.longitude, "")
                    .canStart()) continue;
            // Signed fixes win over unsigned ones; otherwise the newest wins.
            if (selected == null || (selected.unsigned && !candidate.unsigned)
                    || selected.unsigned == candidate.unsigned
                    && candidate.receivedAt > selected.receivedAt)
                selected = candidate;
        }
        return selected;
    }

    /**
     * The text is chosen in priority order: secure-tag text, the inactive state without its
     * prefix, a missing catalog, the recent-frame summary, radio heard within 5 s, then nothing
     * found.
     */
    String visible() {
        String secure = secureTags.visible();
        if (!secure.isEmpty()) return secure;
        if (!active) return state.replace("BLE остановок · ", "");
        if (codec == null) return "ожидание справочника";
        long elapsed = SystemClock.elapsedRealtime();
        if (!seen.list(elapsed).isEmpty()) return seen.summary(elapsed);
        return lastRadioAt >= 0 && elapsed - lastRadioAt <= 5_000
                ? "сигнал есть · проверка\n" + (elapsed - lastRadioAt)
                + " мс назад" : "не обнаружены";
    }
    /**
     * The catalog and nextScanAt survive, so a following start() still waits out the 30 s
     * throttle.
     */
    void stop() {
        secureTags.stop();
        if (scanner != null && active) { try { scanner.stopScan(callback); } catch (RuntimeException ignored) { } }
        active = false; latest = null; seen.clear(); routeFixes.clear(); lastRadioAt = -1;
    }

    /**
     * closed is set first, so any outcome a running download posts afterwards returns without
     * changing state. Pending posts are dropped, and the executor accepts no new downloads.
     */
    void close() {
        closed = true; stop(); secureTags.close(); main.removeCallbacksAndMessages(null); network.shutdown();
    }
}
