/*
 * Checks two kinds of stop beacon frames against a table of known stop references and turns
 * accepted ones into observations. A short 23-byte test frame is checked with a truncated HMAC in
 * compact. A 122-byte record arrives as 21 six-byte parts, which fragment gathers per sender and
 * transfer before handing them to decode. decode checks an ECDSA signature, decrypts an AES-GCM
 * payload and enforces per-stop replay watermarks. Both checking paths share one per-second budget
 * of eight crypto attempts, and every public method is synchronized so this shared state stays
 * consistent.
 */
package ru.tornezo.driver;

import java.nio.BufferUnderflowException;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.charset.StandardCharsets;
import java.security.GeneralSecurityException;
import java.security.KeyFactory;
import java.security.MessageDigest;
import java.security.PublicKey;
import java.security.Signature;
import java.security.interfaces.ECPublicKey;
import java.security.spec.X509EncodedKeySpec;
import java.util.Arrays;
import java.util.Base64;
import java.util.Collection;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.Locale;
import java.util.Map;

import javax.crypto.Cipher;
import javax.crypto.Mac;
import javax.crypto.spec.GCMParameterSpec;
import javax.crypto.spec.SecretKeySpec;

final class StopReferenceProtocol {
    static final int TEST_COMPANY = 0xffff;
    /**
     * Record layout: HEADER covers bytes 0..32, the 25 bytes after it are the GCM ciphertext plus
     * tag (9 plaintext bytes and a 16-byte tag), and bytes 58..121 are a raw 64-byte r||s
     * signature. CHUNK * PARTS is 126, so a full assembly carries 4 padding bytes past FRAME.
     */
    static final int CHUNK = 6, PARTS = 21, FRAME = 122, HEADER = 33, SIGNED = HEADER + 25;
    static final String TEST_CONTEXT = "BUS-STOP-TEST/2";
    static final String SERVICE_UUID = "9f3a5c40-7b6d-4e8a-a2c4-1d7e90b5f601";
    static final int TEST_BYTES = 23;
    /**
     * Pending reassemblies keyed by "address:transferA:transferB". Insertion order lets the oldest
     * entry be evicted first.
     */
    private final Map<String, Assembly> assemblies = new LinkedHashMap<>();
    private final Map<String, Reference> references = new HashMap<>();
    /**
     * cryptoBucket holds the second that cryptoAttempts is counting, so at most 8 MAC or signature
     * checks run per nowSeconds value across both paths.
     */
    private long cryptoBucket = Long.MIN_VALUE;
    private int cryptoAttempts;
    /**
     * Kept as given and updated in place on each accepted record, so the caller's map sees the new
     * high-water marks.
     */
    private final Map<String, Watermark> watermarks;

    StopReferenceProtocol(Collection<Reference> snapshot, Map<String, Watermark> watermarks) {
        for (Reference reference : snapshot) references.put(reference.id, reference);
        this.watermarks = watermarks;
    }

    synchronized Observation compact(byte[] frame, int rssi, long nowSeconds) {
        try {
            // Test frame layout: "BS", version 2, 8 id bytes at 3..10, a 4-byte big-endian
            // timestamp at 11..14 and an 8-byte tag at 15..22.
            if (frame == null || frame.length != TEST_BYTES ||
                    frame[0] != 'B' || frame[1] != 'S' || frame[2] != 2) return null;
            StringBuilder id = new StringBuilder("STOP-");
            for (int i = 3; i < 11; i++) {
                // The 8 id bytes become 16 uppercase hex digits, matching the STOP-[0-9A-F]{16}
                // form that Reference enforces.
                id.append(String.format(Locale.ROOT, "%02X", frame[i] & 0xff));
            }
            Reference reference = references.get(id.toString());
            if (reference == null || reference.expiresAt <= nowSeconds) return null;
            long timestamp = ByteBuffer.wrap(frame).order(ByteOrder.BIG_ENDIAN).getInt(11) & 0xffffffffL;
            // The timestamp must fall within 5 seconds of nowSeconds either way. For example, at
            // nowSeconds 1000 only the values 995..1005 pass.
            if (timestamp < nowSeconds - 5 || timestamp > nowSeconds + 5) return null;
            if (cryptoBucket != nowSeconds) {
                cryptoBucket = nowSeconds;
                cryptoAttempts = 0;
            }
            if (++cryptoAttempts > 8) return null;
            Mac mac = Mac.getInstance("HmacSHA256");
            mac.init(new SecretKeySpec(reference.key, "HmacSHA256"));
            mac.update(TEST_CONTEXT.getBytes(StandardCharsets.US_ASCII));
            mac.update(frame, 0, 15);
            // The tag is the first 8 bytes of HMAC-SHA256 over the context string and the first 15
            // frame bytes. It is compared in constant time with bytes 15..22.
            byte[] tag = Arrays.copyOf(mac.doFinal(), 8);
            if (MessageDigest.isEqual(tag, Arrays.copyOfRange(frame, 15, 23)))
                return new Observation(reference, timestamp, 0, 0, 0, rssi, true);
            return null;
        } catch (GeneralSecurityException exception) {
            return null;
        } catch (IllegalArgumentException exception) {
            return null;
        }
    }

    synchronized Observation fragment(
            String address, byte[] service, int rssi, long nowMillis, long nowSeconds) {
        // A part is 10 bytes: a version of 1, a part index below 21, two transfer bytes, and 6
        // data bytes.
        if (address == null || address.length() > 32 || service == null ||
                service.length != CHUNK + 4 || service[0] != 1 ||
                (service[1] & 0xff) >= PARTS) return null;
        // Assemblies older than 25 seconds are dropped, and so are any whose start lies in the
        // future because the clock moved backwards.
        assemblies.entrySet().removeIf(entry ->
                nowMillis < entry.getValue().started || nowMillis - entry.getValue().started > 25000);
        String key = address + ":" + (service[2] & 0xff) + ":" + (service[3] & 0xff);
        Assembly assembly = assemblies.get(key);
        if (assembly == null) {
            // At 64 pending transfers the first-inserted key is removed to make room.
            if (assemblies.size() >= 64) assemblies.remove(assemblies.keySet().iterator().next());
            assembly = new Assembly(nowMillis);
            assemblies.put(key, assembly);
        }
        int part = service[1] & 0xff;
        // A repeated part must be byte-for-byte identical to the stored one. Any difference
        // discards the whole transfer rather than guessing which copy is right.
        if (assembly.seen[part]) {
            for (int i = 0; i < CHUNK; i++) {
                if (assembly.bytes[part * CHUNK + i] != service[i + 4]) {
                    assemblies.remove(key);
                    return null;
                }
            }
        } else {
            System.arraycopy(service, 4, assembly.bytes, part * CHUNK, CHUNK);
            assembly.seen[part] = true;
            assembly.count++;
        }
        if (assembly.count != PARTS) return null;
        assemblies.remove(key);
        // The 4 bytes after FRAME are padding and must all be zero.
        for (int i = FRAME; i < assembly.bytes.length; i++) if (assembly.bytes[i] != 0) return null;
        // Record bytes 23 and 24 are the low two bytes of the sequence, so the transfer bytes in
        // the key must match them. For example, sequence 0x00000102 needs transfer bytes 1 and 2.
        if (assembly.bytes[23] != service[2] || assembly.bytes[24] != service[3]) return null;
        return decode(Arrays.copyOf(assembly.bytes, FRAME), rssi, nowSeconds);
    }

    synchronized Observation decode(byte[] record, int rssi, long nowSeconds) {
        try {
            // The 8 id bytes sit at 1..8 here, one position earlier than in the test frame.
            if (record == null || record.length != FRAME || record[0] != 1) return null;
            StringBuilder id = new StringBuilder("STOP-");
            for (int i = 1; i < 9; i++) {
                id.append(String.format(Locale.ROOT, "%02X", record[i] & 0xff));
            }
            Reference reference = references.get(id.toString());
            if (reference == null || reference.expiresAt <= nowSeconds) return null;
            ByteBuffer buffer = ByteBuffer.wrap(record).order(ByteOrder.BIG_ENDIAN);
            // Bytes 9..12 must be exactly 1, read as an unsigned 32-bit value.
            if ((buffer.getInt(9) & 0xffffffffL) != 1) return null;
            long bootEpoch = buffer.getLong(13), sequence = buffer.getInt(21) & 0xffffffffL;
            long timestamp = buffer.getInt(25) & 0xffffffffL;
            long revision = buffer.getInt(29) & 0xffffffffL;
            // The revision must equal the reference's, so records signed under any other revision
            // are rejected.
            if (bootEpoch == 0 || sequence == 0 || revision != reference.revision) return null;
            // The window is asymmetric: up to 5 seconds ahead and up to 30 seconds behind, which
            // leaves room for reassembly delay.
            if (timestamp > nowSeconds + 5 || timestamp < nowSeconds - 30) return null;
            Watermark watermark = watermarks.get(reference.id);
            boolean sameSigner = watermark != null && watermark.fingerprint.equals(reference.fingerprint);
            // The replay check applies only while the stored watermark belongs to the same key
            // fingerprint. The boot epoch is compared unsigned, and within the same boot the
            // sequence must strictly increase. After a key change the old watermark is ignored and
            // replaced.
            if (sameSigner && (Long.compareUnsigned(bootEpoch, watermark.boot) < 0 ||
                    (bootEpoch == watermark.boot && sequence <= watermark.sequence)))
                return null;
            if (cryptoBucket != nowSeconds) {
                cryptoBucket = nowSeconds;
                cryptoAttempts = 0;
            }
            if (++cryptoAttempts > 8) return null;
            Signature signature = Signature.getInstance("SHA256withECDSA");
            signature.initVerify(reference.publicKey);
            // The signature covers the header and the ciphertext, bytes 0..57. It is converted
            // from raw r||s to the DER form that Signature expects.
            signature.update(record, 0, SIGNED);
            if (!signature.verify(derSignature(Arrays.copyOfRange(record, SIGNED, FRAME))))
                return null;
            Cipher cipher = Cipher.getInstance("AES/GCM/NoPadding");
            // The 12-byte GCM nonce is the boot epoch plus the sequence (bytes 13..24), and the
            // header is authenticated as AAD.
            cipher.init(Cipher.DECRYPT_MODE, new SecretKeySpec(reference.key, "AES"),
                    new GCMParameterSpec(128, Arrays.copyOfRange(record, 13, 25)));
            cipher.updateAAD(record, 0, HEADER);
            byte[] data = cipher.doFinal(record, HEADER, 25);
            ByteBuffer payload = ByteBuffer.wrap(data).order(ByteOrder.BIG_ENDIAN);
            // The 9 plaintext bytes must repeat the reference's latitude and longitude, followed
            // by a diagnostic byte of zero.
            if (data.length != 9 || payload.getInt() != reference.latitudeE7 ||
                    payload.getInt() != reference.longitudeE7 || data[8] != 0) return null;
            // The watermark is advanced only after the signature, decryption and payload checks
            // all succeed.
            watermarks.put(reference.id,
                    new Watermark(reference.fingerprint, bootEpoch, sequence));
            return new Observation(reference, timestamp, bootEpoch, sequence, data[8], rssi);
        } catch (GeneralSecurityException exception) {
            return null;
        } catch (IllegalArgumentException exception) {
            return null;
        } catch (BufferUnderflowException exception) {
            return null;
        }
    }

    private static byte[] derInteger(byte[] raw, int offset) {
        // Leading zero bytes are stripped from the 32-byte big-endian value but at least one byte
        // is kept. If the top bit of the first kept byte is set, one zero byte is prepended so the
        // INTEGER stays positive. For example, 0x80 becomes 02 02 00 80.
        int start = offset;
        while (start < offset + 31 && raw[start] == 0) start++;
        int length = offset + 32 - start;
        boolean sign = (raw[start] & 0x80) != 0;
        byte[] result = new byte[2 + length + (sign ? 1 : 0)];
        result[0] = 2;
        result[1] = (byte) (result.length - 2);
        System.arraycopy(raw, start, result, result.length - length, length);
        return result;
    }

    private static byte[] derSignature(byte[] raw) {
        // r is bytes 0..31 and s is bytes 32..63. Each INTEGER is at most 35 bytes, so the
        // one-byte SEQUENCE length never overflows.
        byte[] r = derInteger(raw, 0), s = derInteger(raw, 32);
        byte[] result = new byte[2 + r.length + s.length];
        result[0] = 48;
        result[1] = (byte) (r.length + s.length);
        System.arraycopy(r, 0, result, 2, r.length);
        System.arraycopy(s, 0, result, 2 + r.length, s.length);
        return result;
    }

    static final class Reference {
        final String id, name, fingerprint;
        final long revision, expiresAt;
        final int latitudeE7, longitudeE7;
        final byte[] key;
        final PublicKey publicKey;

        Reference(String id, String name, long revision, long expiresAt, int latitudeE7,
                  int longitudeE7, byte[] key, byte[] publicKey) throws Exception {
            // The revision must fit in an unsigned 32-bit value. Latitude and longitude are in
            // units of 1e-7 degree, so the limits are ±90 and ±180 degrees. The key must be 32
            // bytes because it serves both as the HMAC key and as the AES-256 key.
            if (!id.matches("STOP-[0-9A-F]{16}") || revision < 0 || revision > 0xffffffffL ||
                    key.length != 32 || latitudeE7 < -900000000 || latitudeE7 > 900000000 ||
                    longitudeE7 < -1800000000 || longitudeE7 > 1800000000)
                throw new GeneralSecurityException("Invalid reference");
            this.id = id;
            this.name = name;
            this.revision = revision;
            this.expiresAt = expiresAt;
            this.latitudeE7 = latitudeE7;
            this.longitudeE7 = longitudeE7;
            this.key = key.clone();
            this.publicKey = KeyFactory.getInstance("EC").generatePublic(new X509EncodedKeySpec(publicKey));
            // Only EC keys over a 256-bit field are accepted, which matches the 64-byte r||s
            // layout decoded above.
            if (!(this.publicKey instanceof ECPublicKey) ||
                    ((ECPublicKey) this.publicKey).getParams().getCurve().getField().getFieldSize() != 256)
                throw new GeneralSecurityException("Invalid signing key");
            // The fingerprint is Base64 of SHA-256 over the encoded public key bytes. Watermarks
            // use it to tell signers apart.
            fingerprint = Base64.getEncoder().encodeToString(
                    MessageDigest.getInstance("SHA-256").digest(publicKey));
        }
    }

    static final class Observation {
        final Reference reference;
        final long timestamp, boot, sequence;
        final int diagnostic, rssi;
        final boolean test;

        Observation(Reference reference, long timestamp, long boot, long sequence, int diagnostic,
                    int rssi) {
            this(reference, timestamp, boot, sequence, diagnostic, rssi, false);
        }

        Observation(Reference reference, long timestamp, long boot, long sequence, int diagnostic,
                    int rssi, boolean test) {
            this.reference = reference;
            this.timestamp = timestamp;
            this.boot = boot;
            this.sequence = sequence;
            this.diagnostic = diagnostic;
            this.rssi = rssi;
            this.test = test;
        }
    }

    static final class Watermark {
        final String fingerprint;
        final long boot, sequence;

        Watermark(String fingerprint, long boot, long sequence) {
            this.fingerprint = fingerprint;
            this.boot = boot;
            this.sequence = sequence;
        }
    }

    private static final class Assembly {
        final byte[] bytes = new byte[CHUNK * PARTS];
        final boolean[] seen = new boolean[PARTS];
        int count;
        final long started;

        Assembly(long started) { this.started = started; }
    }
}
