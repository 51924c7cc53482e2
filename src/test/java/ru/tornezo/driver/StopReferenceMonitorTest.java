package ru.tornezo.driver;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Application;
import android.bluetooth.BluetoothManager;
import android.content.Context;
import android.os.Looper;

import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.security.KeyFactory;
import java.security.Signature;
import java.security.spec.PKCS8EncodedKeySpec;
import java.time.Duration;
import java.util.Arrays;
import java.util.Base64;
import java.util.UUID;

import javax.crypto.Cipher;
import javax.crypto.Mac;
import javax.crypto.spec.GCMParameterSpec;
import javax.crypto.spec.SecretKeySpec;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import ru.tornezo.provision.ProvisioningClient;
import ru.tornezo.radio.SecureTagCodec;
import stubs.site.SiteStub;

/** J11, J12: stop beacons and secure tags of route 12 of the site's stand-in, played with the keys of its data. */
@RunWith(RobolectricTestRunner.class)
public final class StopReferenceMonitorTest {
    private final Application app = RuntimeEnvironment.getApplication();
    private JSONObject site;
    private RouteGuard route;

    @Before public void boundDeviceReadingBeacons() throws Exception {
        shadowOf(app).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION,
                Manifest.permission.BLUETOOTH_SCAN, Manifest.permission.BLUETOOTH_CONNECT);
        shadowOf(app.getSystemService(BluetoothManager.class).getAdapter()).setEnabled(true);
        ManagedDevice.apply(app, ProvisioningClient.claim(app, "navigator", SiteStub.shared().code("navigator"), "navigator"));
        site = new JSONObject(Files.readString(Path.of("stubs/site.json")));
        route = RouteSnapshot.read(site.getJSONObject("catalog").getJSONArray("routes").getJSONObject(0), "forward");
        // This test instance is the monitor's holder, and the same object is passed to release().
        StopReferenceMonitor.acquire(app, this);
        // Screen.await sleeps and advances the main looper 50 ms per try, for up to 400 tries, so
        // loading on worker threads can finish.
        Screen.await(() -> StopReferenceMonitor.status().contains("справочник загружен"));
    }

    @After public void release() { StopReferenceMonitor.release(this); }

    private JSONObject stop(int index) throws Exception { return site.getJSONArray("stop_references").getJSONObject(index); }

    /**
     * Seconds since the epoch, which the frames carry as a 32-bit int after the cast.
     */
    private static long unixNow() { return System.currentTimeMillis() / 1000; }

    /**
     * Signs the ASCII context followed by the first length bytes of data, using an EC private key
     * given as PKCS#8 bytes. The P1363 algorithm name yields the fixed-size r‖s form, 64 bytes for
     * the keys used here.
     */
    private static byte[] sign(String algorithm, byte[] pkcs8, String context, byte[] data, int length) throws Exception {
        Signature signer = Signature.getInstance(algorithm);
        signer.initSign(KeyFactory.getInstance("EC").generatePrivate(new PKCS8EncodedKeySpec(pkcs8)));
        signer.update(context.getBytes(StandardCharsets.US_ASCII));
        signer.update(data, 0, length);
        return signer.sign();
    }

    /** The stop's signed record: its coordinates sealed with its key and signed with its private key. */
    private static byte[] record(JSONObject stop, long boot, int sequence) throws Exception {
        // Big-endian layout: version 1 at byte 0, then the station id at 1–8, taken as hex after
        // the first five characters, so STOP-00000000000A1001 gives 0xA1001. An int 1 fills 9–12,
        // boot 13–20, sequence 21–24, the current time 25–28 and the revision 29–32.
        byte[] record = ByteBuffer.allocate(StopReferenceProtocol.FRAME).put((byte) 1)
                .putLong(Long.parseLong(stop.getString("station_id").substring(5), 16)).putInt(1).putLong(boot)
                .putInt(sequence).putInt((int) unixNow()).putInt(stop.getInt("revision")).array();
        Cipher aes = Cipher.getInstance("AES/GCM/NoPadding");
        // The 12-byte nonce is bytes 13–24, the boot and the sequence, so each boot and sequence
        // pair yields a different nonce.
        aes.init(Cipher.ENCRYPT_MODE, new SecretKeySpec(SecureTagCodec.unhex(stop.getString("key")), "AES"),
                new GCMParameterSpec(128, Arrays.copyOfRange(record, 13, 25)));
        // The first HEADER bytes are authenticated but stay in clear.
        aes.updateAAD(record, 0, StopReferenceProtocol.HEADER);
        // The 9-byte plaintext holds latitude_e7 and longitude_e7 as two ints plus one zero byte.
        // Its ciphertext and 16-byte tag are written into the record starting at HEADER.
        aes.doFinal(ByteBuffer.allocate(9).putInt(stop.getInt("latitude_e7")).putInt(stop.getInt("longitude_e7")).array(),
                0, 9, record, StopReferenceProtocol.HEADER);
        // This key is Base64, unlike geotag()'s hex key, and the context is empty, so only the
        // first SIGNED bytes of the sealed record are signed.
        byte[] signature = sign("SHA256withECDSAinP1363Format", Base64.getDecoder().decode(stop.getString("private_key")),
                "", record, StopReferenceProtocol.SIGNED);
        // The 64-byte signature is placed directly after the signed part.
        System.arraycopy(signature, 0, record, StopReferenceProtocol.SIGNED, 64);
        return record;
    }

    /** The record sent as its 21 service-data fragments. */
    private static void fragments(String address, byte[] record) {
        // Zero-pads the record to PARTS whole chunks, so the last fragment is full.
        byte[] padded = Arrays.copyOf(record, StopReferenceProtocol.CHUNK * StopReferenceProtocol.PARTS);
        for (int part = 0; part < StopReferenceProtocol.PARTS; part++) {
            // Each 10-byte fragment holds version 1, the part index, record bytes 23 and 24 (the
            // low two bytes of the sequence) and CHUNK record bytes. A CHUNK above six would
            // overflow the buffer.
            byte[] fragment = ByteBuffer.allocate(10).put((byte) 1).put((byte) part).put(record[23]).put(record[24])
                    .put(padded, part * StopReferenceProtocol.CHUNK, StopReferenceProtocol.CHUNK).array();
            // Every fragment comes from the same address at −60 dBm under the protocol's service
            // UUID.
            Beacons.hear(address, Beacons.serviceData(UUID.fromString(StopReferenceProtocol.SERVICE_UUID), fragment), -60);
        }
    }

    /** The stop's short test frame, closed with the truncated HMAC of its key. */
    private static byte[] compact(JSONObject stop) throws Exception {
        // Bytes 0–2 are 'B', 'S' and 2, followed by the station id at 3–10 and the time at 11–14,
        // which is 15 bytes before the MAC.
        byte[] frame = ByteBuffer.allocate(StopReferenceProtocol.TEST_BYTES).put(new byte[] {'B', 'S', 2})
                .putLong(Long.parseLong(stop.getString("station_id").substring(5), 16)).putInt((int) unixNow()).array();
        Mac mac = Mac.getInstance("HmacSHA256");
        mac.init(new SecretKeySpec(SecureTagCodec.unhex(stop.getString("key")), "HmacSHA256"));
        // The MAC covers TEST_CONTEXT and then those 15 bytes. The first 8 of its 32 bytes are
        // stored at 15–22.
        mac.update(StopReferenceProtocol.TEST_CONTEXT.getBytes(StandardCharsets.US_ASCII));
        mac.update(frame, 0, 15);
        System.arraycopy(mac.doFinal(), 0, frame, 15, 8);
        return frame;
    }

    /** A version-2 geotag frame of the tag: telemetry with its coordinates, sealed and signed with its keys. */
    private static byte[] geotag(JSONObject tag, int sequence) throws Exception {
        // Little-endian layout: 'R', 'T', 2, the suite and 1 at bytes 0–4, then the tag id at
        // 5–12, generation 13–16, a long 5 at 17–24, sequence 25–28 and revision 29–32.
        byte[] frame = ByteBuffer.allocate(SecureTagCodec.FRAME_V2).order(ByteOrder.LITTLE_ENDIAN)
                .put(new byte[] {'R', 'T', 2, (byte) tag.getInt("suite"), 1}).putLong(tag.getLong("id"))
                .putInt(tag.getInt("generation")).putLong(5).putInt(sequence).putInt(tag.getInt("revision")).array();
        // The telemetry ends with the coordinates scaled by 1e7 and rounded, so 55.7855 becomes
        // 557855000.
        byte[] telemetry = ByteBuffer.allocate(SecureTagCodec.PLAIN_V2).order(ByteOrder.LITTLE_ENDIAN)
                .putShort((short) 3900).put(new byte[] {90, 1, 0, 4, 0, -62}).putShort((short) 500).putShort((short) 0b101)
                .putInt((int) Math.round(tag.getDouble("latitude") * 1e7)).putInt((int) Math.round(tag.getDouble("longitude") * 1e7)).array();
        Cipher aes = Cipher.getInstance("AES/GCM/NoPadding");
        // The nonce is bytes 17–28, the constant 5 and the sequence, so frames with different
        // sequences get different nonces.
        aes.init(Cipher.ENCRYPT_MODE, new SecretKeySpec(SecureTagCodec.unhex(tag.getString("key")), "AES"),
                new GCMParameterSpec(128, Arrays.copyOfRange(frame, 17, 29)));
        aes.updateAAD(frame, 0, SecureTagCodec.HEADER);
        aes.doFinal(telemetry, 0, telemetry.length, frame, SecureTagCodec.HEADER);
        // The last 64 bytes hold the signature over everything before them, prefixed by
        // FRAME_CONTEXT, and this private key is hex.
        int signed = SecureTagCodec.FRAME_V2 - 64;
        System.arraycopy(sign("SHA256withECDSAinP1363Format", SecureTagCodec.unhex(tag.getString("private_key")),
                SecureTagCodec.FRAME_CONTEXT, frame, signed), 0, frame, signed, 64);
        return frame;
    }

    /**
     * Advances only the main looper's clock, without sleeping.
     */
    private static void pass(int seconds) { shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(seconds)); }

    @Test public void framesOfRouteStopsAreVerifiedAndReplayedOrAlteredOnesRefused() throws Exception {
        // The fourth stop's compact test frame is heard first, as manufacturer data under
        // TEST_COMPANY.
        Beacons.hear("00:11:22:33:44:04", Beacons.manufacturer(StopReferenceProtocol.TEST_COMPANY, compact(stop(3))), -65);
        // Each pass(1) puts a second between sightings, which is why the legacy beacon shows as
        // 1000 ms old.
        pass(1);
        // Legacy iBeacon of «Улица Мира»: radio id 4097, 1 m RSSI −59.
        Beacons.hear("00:11:22:33:44:02", Beacons.manufacturer(76, ByteBuffer.allocate(23)
                .put(BeaconProtocol.IBEACON_PREFIX).putInt(4097).put((byte) -59).array()), -70);
        pass(1);
        byte[] record = record(stop(0), 7, 1);
        fragments("00:11:22:33:44:01", record);
        // Sending the identical record again replays it from the same address.
        fragments("00:11:22:33:44:01", record);
        byte[] altered = record(stop(0), 7, 2);
        // One bit of byte 40 is flipped after signing, so this frame no longer equals the one that
        // was built and signed.
        altered[40] ^= 1;
        fragments("00:11:22:33:44:01", altered);

        String status = StopReferenceMonitor.status();
        // The status text is passed as the failure message, so a mismatch shows the whole line.
        assertTrue(status, status.contains("Радиофрагменты: 64 · проверенные кадры: 2 · Legacy без подписи: 1"));
        assertEquals("Вокзал · -60 dBm · 0 мс\nУлица Мира [Legacy · без подписи] · -70 dBm · 1000 мс\nЕщё: 1",
                StopReferenceMonitor.visible());
        // The fix is asked for against the route snapshot read in setup.
        BleRouteFix fix = StopReferenceMonitor.routeFix(route);
        assertEquals("STOP-00000000000A1001", fix.id);
        assertEquals("подпись проверена", fix.security());
    }

    @Test public void secureGeotagFrameIsCheckedAgainstItsReferenceAndOfferedAsRouteFix() throws Exception {
        // Waits until the secure-tag reader's stored preferences hold a references entry before
        // any frame is heard.
        Screen.await(() -> app.getSharedPreferences("secure-tag-reader", Context.MODE_PRIVATE).contains("references"));
        JSONObject tag = site.getJSONArray("tag_references").getJSONObject(0);
        byte[] frame = geotag(tag, 1), altered = geotag(tag, 2);
        // The altered frame, with one bit of byte 40 flipped, is heard before the genuine
        // sequence-1 frame from the same address.
        altered[40] ^= 1;
        Beacons.hear("00:11:22:33:44:03", Beacons.serviceData(SecureTagCodec.SERVICE, altered), -72);
        Beacons.hear("00:11:22:33:44:03", Beacons.serviceData(SecureTagCodec.SERVICE, frame), -72);

        assertTrue(StopReferenceMonitor.status().contains("Secure BLE · подпись проверена · Центральный рынок · принятых новых кадров: 1"));
        assertTrue(StopReferenceMonitor.visible().startsWith("Центральный рынок · Геометка остановки · ≈ "));
        BleRouteFix fix = StopReferenceMonitor.routeFix(route);
        assertEquals("STOP-00000000000A1003", fix.id);
        // The latitude is compared to within 1e-7 degrees.
        assertEquals(55.7855, fix.latitude, 1e-7);
    }
}
