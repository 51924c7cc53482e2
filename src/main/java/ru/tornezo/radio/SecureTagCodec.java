/*
 * Parses, validates and checks the binary records exchanged with radio tags: 8-byte discovery
 * adverts, encrypted telemetry frames, server-signed provisioning profiles, tag info records, and
 * the tag's signed answers to bind challenges and profile applies. A tag is typically described by
 * Info; a Profile is checked against that Info and turned into a Reference, which then lets decode
 * verify and decrypt that tag's frames into a Packet. All signatures are ECDSA P-256 over an ASCII
 * context string followed by the signed bytes, with the 64-byte raw r||s signature stored at the
 * end of each record. Multi-byte fields are little-endian and unsigned unless read straight from a
 * signed byte.
 */
package ru.tornezo.radio;

import java.math.BigInteger;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.charset.StandardCharsets;
import java.security.AlgorithmParameters;
import java.security.GeneralSecurityException;
import java.security.InvalidKeyException;
import java.security.KeyFactory;
import java.security.MessageDigest;
import java.security.PublicKey;
import java.security.SecureRandom;
import java.security.Signature;
import java.security.SignatureException;
import java.security.spec.ECGenParameterSpec;
import java.security.spec.ECParameterSpec;
import java.security.spec.ECPoint;
import java.security.spec.ECPublicKeySpec;
import java.util.Arrays;
import java.util.Locale;
import java.util.UUID;

import javax.crypto.Cipher;
import javax.crypto.spec.GCMParameterSpec;
import javax.crypto.spec.SecretKeySpec;

/**
 * Static helpers only; the private constructor blocks instantiation.
 */
public final class SecureTagCodec {
    public static final UUID SERVICE = UUID.fromString("9f3a5c50-7b6d-4e8a-a2c4-1d7e90b5f601");
    public static final UUID INFO = UUID.fromString("9f3a5c26-7b6d-4e8a-a2c4-1d7e90b5f601");
    public static final UUID PROFILE = UUID.fromString("9f3a5c27-7b6d-4e8a-a2c4-1d7e90b5f601");
    public static final UUID PROOF = UUID.fromString("9f3a5c28-7b6d-4e8a-a2c4-1d7e90b5f601");
    public static final UUID CLEAR = UUID.fromString("9f3a5c29-7b6d-4e8a-a2c4-1d7e90b5f601");
    /**
     * FRAME 125 is 33 header + 12 plaintext + 16 GCM tag + 64 signature, and FRAME_V2 133 is 33 +
     * 20 + 16 + 64; SIGNED 61 is the number of v1 frame bytes the signature covers.
     */
    public static final int FRAME = 125, FRAME_V2 = 133, PLAIN = 12, PLAIN_V2 = 20, HEADER = 33, SIGNED = FRAME - 64;
    /**
     * PROFILE_SIZE 174 is a 110-byte body plus a 64-byte signature; v2 adds 8 bytes of coordinates
     * at offset 110 (182) and v3 adds an 8-byte object id at offset 118 (190).
     */
    public static final int PROFILE_SIZE = 174, PROFILE_SIZE_V2 = 182, PROFILE_SIZE_V3 = 190, PROFILE_BODY = PROFILE_SIZE - 64, PROFILE_BODY_V2 = PROFILE_SIZE_V2 - 64;
    /**
     * Each context is fed to the verifier before the data, so a signature made for one record kind
     * does not verify as another.
     */
    public static final String FRAME_CONTEXT = "TORNEZO-TAG/1", PROFILE_CONTEXT = "TORNEZO-PROFILE/1", BIND_CONTEXT = "TORNEZO-BIND/1";
    // Публичный ключ сервера для проверки подписи профилей.
    public static final String PROFILE_PUBLIC = "04a20437f05e49a37043e2064a202d902ccd456de2ba59c2b1907258b688cf3c506b7b4cef27cb9cf756e69906041b0741adf3cbfd6dc81a41a0c8cdefd507e748";
    private SecureTagCodec() {}

    /**
     * Any value other than 1 or 2, including 0, is named iBeacon.
     */
    public static String suiteName(int suite) {return suite == 1 ? "Secure-128" : suite == 2 ? "Secure-256" : "iBeacon";}
    public static String roleName(int role) {return role == 1 ? "Геометка остановки" : role == 2 ? "Идентификатор транспорта" : "Роль не назначена";}

    /**
     * An empty string yields an empty array; null, odd length or any non-hex character throws.
     */
    public static byte[] unhex(String value) {
        if (value == null || value.length() % 2 != 0 || !value.matches("[a-fA-F0-9]*")) throw new IllegalArgumentException("Invalid hex");
        byte[] output = new byte[value.length() / 2];
        for (int i = 0; i < output.length; i++) output[i] = (byte) Integer.parseInt(value.substring(i * 2, i * 2 + 2), 16);
        return output;
    }
    public static String hex(byte[] bytes) {
        StringBuilder builder = new StringBuilder(bytes.length * 2);
        // Masking with 0xFF keeps negative bytes at two lowercase digits, e.g. -1 becomes "ff".
        for (byte value : bytes) builder.append(String.format(Locale.ROOT, "%02x", value & 0xFF));
        return builder.toString();
    }
    public static byte[] sha256(byte[] value) throws GeneralSecurityException {return MessageDigest.getInstance("SHA-256").digest(value);}
    /**
     * Returns 32 fresh random bytes, the nonce length verifyProof requires.
     */
    public static byte[] challenge() {
        byte[] value = new byte[32];
        new SecureRandom().nextBytes(value);
        return value;
    }
    private static ByteBuffer le(byte[] source) {return ByteBuffer.wrap(source).order(ByteOrder.LITTLE_ENDIAN);}
    private static int u8(byte value) {return value & 0xFF;}
    private static long u32(ByteBuffer buffer, int offset) {return buffer.getInt(offset) & 0xFFFFFFFFL;}
    /**
     * Returns 0 for anything that is not a discovery advert, otherwise the unsigned id in bytes
     * 4..7.
     */
    public static long discoveryId(byte[] source) {return isDiscovery(source) ? u32(le(source), 4) : 0;}
    /**
     * Discovery layout: 'R', 'C', version 1, a byte from 0 to 2, then the 32-bit id; any length
     * other than 8 is rejected.
     */
    public static boolean isDiscovery(byte[] source) {return source != null && source.length == 8 && source[0] == 'R' && source[1] == 'C' && source[2] == 1 && source[3] >= 0 && source[3] <= 2;}

    /**
     * Returns null for id 0 or a role other than 1 or 2; e.g. role 1 with value 0x1A gives
     * "STOP-000000000000001A".
     */
    public static String objectId(int role, long value) {
        if (value == 0 || role != 1 && role != 2) return null;
        return (role == 1 ? "STOP-" : "TR-") + String.format(Locale.ROOT, "%016X", value);
    }

    public static Header header(byte[] source) {
        // Frame layout starts 'R', 'T', version, suite, role, and the total length must match the
        // version exactly; any failure returns null instead of throwing.
        if (source == null || source.length < HEADER || source[0] != 'R' || source[1] != 'T' || (source[2] != 1 && source[2] != 2) || source.length != (source[2] == 1 ? FRAME : FRAME_V2) || source[3] < 1 || source[3] > 2 || source[4] < 1 || source[4] > 2) return null;
        ByteBuffer buffer = le(source);
        // Offsets: id 5 (8 bytes), generation 13, boot 17 (8 bytes), sequence 25, revision 29,
        // ending at HEADER 33.
        long id = buffer.getLong(5), boot = buffer.getLong(17), sequence = u32(buffer, 25), generation = u32(buffer, 13), revision = u32(buffer, 29);
        // The id is stored in 8 bytes but must fit 1..2^32-1, and every counter must be non-zero.
        if (id < 1 || id > 0xFFFFFFFFL || boot == 0 || sequence == 0 || generation == 0 || revision == 0) return null;
        return new Header(u8(source[2]), id, u8(source[3]), u8(source[4]), generation, boot, sequence, revision);
    }
    public static PublicKey publicKey(byte[] point) throws GeneralSecurityException {
        // Accepts only the 65-byte uncompressed form 0x04 followed by 32-byte X and Y.
        if (point.length != 65 || point[0] != 4) throw new InvalidKeyException("Invalid public point");
        AlgorithmParameters parameters = AlgorithmParameters.getInstance("EC");
        // AlgorithmParameters supplies the secp256r1 curve spec that ECPublicKeySpec needs.
        parameters.init(new ECGenParameterSpec("secp256r1"));
        // Signum 1 reads each coordinate as unsigned, so a high first byte does not make it
        // negative.
        ECPoint ecPoint = new ECPoint(new BigInteger(1, Arrays.copyOfRange(point, 1, 33)), new BigInteger(1, Arrays.copyOfRange(point, 33, 65)));
        return KeyFactory.getInstance("EC").generatePublic(new ECPublicKeySpec(ecPoint, parameters.getParameterSpec(ECParameterSpec.class)));
    }
    /**
     * Converts a 64-byte r||s signature into the DER SEQUENCE of two INTEGERs that the JCA
     * verifier takes.
     */
    public static byte[] rawToDer(byte[] raw) {
        if (raw.length != 64) throw new IllegalArgumentException("Invalid signature size");
        byte[][] parts = new byte[2][]; int total = 0;
        for (int index = 0; index < 2; index++) {
            // Leading zero bytes are stripped, but the scan stops at the 32nd byte so an all-zero
            // half keeps one byte; sign is set when the first kept byte has its high bit set.
            int offset = index * 32, start = offset; while (start < offset + 31 && raw[start] == 0) start++; boolean sign = (raw[start] & 0x80) != 0;
            // Example: a half beginning 00 00 85 keeps 30 bytes, needs a 0x00 pad, so the part is
            // 2 + 1 + 30 = 33 bytes.
            parts[index] = new byte[2 + (sign ? 1 : 0) + offset + 32 - start];
            parts[index][0] = 2; parts[index][1] = (byte) (parts[index].length - 2);
            // The pad byte, when present, is left as the array's default zero.
            System.arraycopy(raw, start, parts[index], 2 + (sign ? 1 : 0), offset + 32 - start);
            total += parts[index].length;
        }
        byte[] output = new byte[2 + total];
        // Each part is at most 35 bytes, so total is at most 70 and fits the single-byte DER
        // length form.
        output[0] = 48; output[1] = (byte) total;
        System.arraycopy(parts[0], 0, output, 2, parts[0].length);
        System.arraycopy(parts[1], 0, output, 2 + parts[0].length, parts[1].length);
        return output;
    }
    /**
     * Verifies the signature over the context bytes followed by the first length bytes of source;
     * a false result means a mismatch, while a malformed raw size throws.
     */
    public static boolean signature(PublicKey key, String context, byte[] source, int length, byte[] raw) throws GeneralSecurityException {
        Signature verifier = Signature.getInstance("SHA256withECDSA"); verifier.initVerify(key);
        verifier.update(context.getBytes(StandardCharsets.US_ASCII)); verifier.update(source, 0, length);
        return verifier.verify(rawToDer(raw));
    }

    /**
     * Everything decode needs for one tag: the expected header fields, the tag's verifying key and
     * its AES key.
     */
    public static final class Reference {
        public final long id; public final int suite, role; public final long generation, revision; public final PublicKey publicKey;
        private final byte[] key; public final String fingerprint;
        public Reference(long id, int suite, int role, long generation, long revision, byte[] publicPoint, byte[] tagKey) throws GeneralSecurityException {
            // The AES key length must match the suite: 16 bytes for suite 1, 32 for suite 2.
            if (id < 1 || id > 0xFFFFFFFFL || suite < 1 || suite > 2 || role < 1 || role > 2 || generation < 1 || revision < 1 || tagKey.length != (suite == 1 ? 16 : 32)) throw new InvalidKeyException("Invalid reference");
            this.id = id; this.suite = suite; this.role = role; this.generation = generation; this.revision = revision;
            // The key is cloned so later changes to the caller's array do not alter this
            // reference.
            publicKey = SecureTagCodec.publicKey(publicPoint); key = tagKey.clone(); fingerprint = SecureTagCodec.hex(sha256(publicPoint));
        }
        /**
         * Example: id 7 and generation 3 give "radio-7-3-" followed by the 64-hex-digit SHA-256 of
         * the public point.
         */
        public String watermarkKey() {return "radio-" + id + "-" + generation + "-" + fingerprint;}
    }

    /**
     * Built only by header(), so every instance has already passed its range checks.
     */
    public static final class Header {
        public final int version, suite, role; public final long id, generation, boot, sequence, revision;
        private Header(int version, long id, int suite, int role, long generation, long boot, long sequence, long revision) {
            this.version = version; this.id = id; this.suite = suite; this.role = role;
            this.generation = generation; this.boot = boot; this.sequence = sequence; this.revision = revision;
        }
    }

    /**
     * Decrypted telemetry; fields are read once at construction from the plaintext.
     */
    public static final class Packet {
        public final Header header;
        public final int millivolts, percent, major, minor, patch, power, rssiAtOneMeter, interval, flags;
        public final int latitudeE7, longitudeE7;
        private Packet(Header header, byte[] source) {
            ByteBuffer buffer = le(source); this.header = header;
            millivolts = buffer.getShort(0) & 0xFFFF; percent = u8(source[2]); major = u8(source[3]); minor = u8(source[4]); patch = u8(source[5]);
            // Power and rssi are read as signed bytes, the other fields as unsigned.
            power = source[6]; rssiAtOneMeter = source[7]; interval = buffer.getShort(8) & 0xFFFF; flags = buffer.getShort(10) & 0xFFFF;
            // A 12-byte v1 plaintext has no coordinates, so Integer.MIN_VALUE stands for absent.
            latitudeE7 = source.length >= PLAIN_V2 ? buffer.getInt(12) : Integer.MIN_VALUE;
            longitudeE7 = source.length >= PLAIN_V2 ? buffer.getInt(16) : Integer.MIN_VALUE;
        }
        public boolean hasCoordinates() {return (flags & (1 << 2)) != 0;}
        public String firmware() {return major + "." + minor + "." + patch;}
        /**
         * Boot is compared unsigned and wins outright; with an equal boot the sequence must be
         * strictly larger, so an identical boot and sequence is not newer.
         */
        public boolean newer(long boot, long sequence) {return Long.compareUnsigned(header.boot, boot) > 0 || header.boot == boot && header.sequence > sequence;}
    }

    public static Packet decode(byte[] frame, Reference reference) throws GeneralSecurityException {
        Header header = header(frame);
        // Every header field must equal the reference, so a frame from an older generation or
        // revision is rejected before any crypto runs.
        if (header == null || reference == null || header.id != reference.id || header.suite != reference.suite || header.role != reference.role || header.generation != reference.generation || header.revision != reference.revision) throw new InvalidKeyException("Unknown/revoked radio profile");
        // The signature covers header and ciphertext and is checked before decryption.
        if (!signature(reference.publicKey, FRAME_CONTEXT, frame, frame.length - 64, Arrays.copyOfRange(frame, frame.length - 64, frame.length))) throw new SignatureException("Invalid tag signature");
        Cipher cipher = Cipher.getInstance("AES/GCM/NoPadding");
        // The 12-byte GCM nonce is bytes 17..28, the boot counter followed by the sequence number.
        cipher.init(Cipher.DECRYPT_MODE, new SecretKeySpec(reference.key, "AES"), new GCMParameterSpec(128, Arrays.copyOfRange(frame, 17, 29)));
        // The header is authenticated as AAD, so changing any header byte makes doFinal fail the
        // tag check.
        cipher.updateAAD(frame, 0, HEADER);
        // Decrypts the bytes between the header and the signature; a GCM tag mismatch throws
        // rather than returning data.
        byte[] plain = cipher.doFinal(frame, HEADER, frame.length - HEADER - 64);
        if (plain.length != (header.version == 1 ? PLAIN : PLAIN_V2)) throw new InvalidKeyException("Invalid telemetry size");
        Packet packet = new Packet(header, plain);
        // When flags bit 0 is set the battery reading must be 2500..4500 mV with percent at most
        // 100; otherwise percent may also be 255.
        if (packet.power < -40 || packet.power > 20 || packet.rssiAtOneMeter < -127 || packet.rssiAtOneMeter > -1 ||
                packet.interval < 100 || packet.interval > 10000 || packet.percent > 100 && packet.percent != 255 ||
                (packet.flags & 1) != 0 && (packet.millivolts < 2500 || packet.millivolts > 4500 || packet.percent > 100))
            throw new InvalidKeyException("Invalid telemetry");
        // Only v2 frames are checked here: role 1 must carry coordinates within ±90° and ±180° in
        // 1e-7 degree units, and role 2 must carry none and leave both fields at
        // Integer.MIN_VALUE.
        if (header.version == 2 && (header.role == 1 && (!packet.hasCoordinates() ||
                Math.abs((long) packet.latitudeE7) > 900000000L || Math.abs((long) packet.longitudeE7) > 1800000000L) ||
                header.role == 2 && (packet.hasCoordinates() || packet.latitudeE7 != Integer.MIN_VALUE || packet.longitudeE7 != Integer.MIN_VALUE)))
            throw new InvalidKeyException("Invalid authenticated coordinates");
        return packet;
    }

    public static final class Profile {
        public final long id, revision, generation; public final int format, interval, power, rssi, role, suite, mode; public final int latitudeE7, longitudeE7;
        public final String objectId;
        public final byte[] envelope, bodyHash, key128, key256;
        public Profile(byte[] value, Info info) throws GeneralSecurityException {
            // Header 'R', 'C', 'P', '1', then a format byte 1..3 whose size must match exactly.
            if (value == null || (value.length != PROFILE_SIZE && value.length != PROFILE_SIZE_V2 && value.length != PROFILE_SIZE_V3) || value[0] != 'R' || value[1] != 'C' || value[2] != 'P' || value[3] != '1' || value[4] < 1 || value[4] > 3 || value.length != (value[4] == 1 ? PROFILE_SIZE : value[4] == 2 ? PROFILE_SIZE_V2 : PROFILE_SIZE_V3)) throw new InvalidKeyException("Неверный профиль сервера");
            format = value[4];
            PublicKey server = SecureTagCodec.publicKey(SecureTagCodec.unhex(PROFILE_PUBLIC));
            int signed = value.length - 64;
            // Signed length is the whole record minus the trailing 64 signature bytes, so it also
            // covers coordinates and object id in v2 and v3.
            if (!SecureTagCodec.signature(server, PROFILE_CONTEXT, value, signed, Arrays.copyOfRange(value, signed, value.length))) throw new SignatureException("Подпись серверного профиля неверна");
            // Bytes 24..55 must be the SHA-256 of the tag's public point and 56..61 its hardware
            // id, binding the profile to one physical tag.
            if (!MessageDigest.isEqual(SecureTagCodec.sha256(info.publicPoint), Arrays.copyOfRange(value, 24, 56)) || !MessageDigest.isEqual(info.hardware, Arrays.copyOfRange(value, 56, 62)))
                throw new InvalidKeyException("Профиль выпущен для другой физической метки");
            ByteBuffer buffer = le(value);
            // Offsets: id 8, revision 12, generation 16, interval 20, power 22, rssi 23; role,
            // suite and mode are bytes 5..7.
            id = u32(buffer, 8); revision = u32(buffer, 12); generation = u32(buffer, 16);
            interval = buffer.getShort(20) & 0xFFFF;
            power = value[22]; rssi = value[23]; role = u8(value[5]); suite = u8(value[6]); mode = u8(value[7]);
            // Suite 0 passes this check; Reference later requires 1 or 2.
            if (id == 0 || revision == 0 || generation == 0 || interval < 100 || interval > 10000 || power < -40 || power > 20 || rssi < -127 || rssi > -1 || role < 1 || role > 2 || suite > 2 || mode > 2) throw new InvalidKeyException("Неверные параметры профиля");
            latitudeE7 = format >= 2 ? buffer.getInt(PROFILE_BODY) : Integer.MIN_VALUE;
            longitudeE7 = format >= 2 ? buffer.getInt(PROFILE_BODY + 4) : Integer.MIN_VALUE;
            // Format 3 stores the object id at offset 118; objectId returns null for a zero id,
            // which the next line rejects.
            objectId = format >= 3 ? SecureTagCodec.objectId(role, buffer.getLong(PROFILE_BODY_V2)) : null;
            if (format >= 3 && objectId == null) throw new InvalidKeyException("В профиле отсутствует ID объекта");
            // Role 1 coordinates must be within ±90° and ±180° in 1e-7 units; role 2 must keep
            // both at Integer.MIN_VALUE.
            if (format >= 2 && (role == 1 && (Math.abs((long) latitudeE7) > 900000000L || Math.abs((long) longitudeE7) > 1800000000L) || role == 2 && (latitudeE7 != Integer.MIN_VALUE || longitudeE7 != Integer.MIN_VALUE))) throw new InvalidKeyException("Неверные координаты профиля");
            envelope = value.clone();
            // Hash of the signed part, which the tag must echo in verifyApplied.
            bodyHash = SecureTagCodec.sha256(Arrays.copyOf(value, signed));
            // Both keys are kept; reference picks the one for the suite.
            key128 = Arrays.copyOfRange(value, 62, 78); key256 = Arrays.copyOfRange(value, 78, 110);
        }
        public void verifyApplied(byte[] response) throws GeneralSecurityException {
            // The 48-byte reply is 1, status 0, role, suite, then id, revision and generation at
            // offsets 4, 8 and 12, then bodyHash; on failure the thrown message carries the status
            // byte, or -1 if absent.
            if (response == null || response.length != 48 || response[0] != 1 || response[1] != 0 || u8(response[2]) != role || u8(response[3]) != suite || u32(le(response), 4) != id || u32(le(response), 8) != revision || u32(le(response), 12) != generation || !MessageDigest.isEqual(bodyHash, Arrays.copyOfRange(response, 16, 48)))
                throw new SignatureException("Метка не применила профиль, код: " + (response != null && response.length > 1 ? u8(response[1]) : -1));
        }
        /**
         * Combines the profile's fields with the tag's public point from info; the key is 16 bytes
         * for suite 1 and 32 otherwise.
         */
        public Reference reference(Info info) throws GeneralSecurityException {return new Reference(id, suite, role, generation, revision, info.publicPoint, suite == 1 ? key128 : key256);}
    }

    public static final class Info {
        public final int suite, role, flags;
        public final long id, revision, generation, boot;
        public final byte[] hardware, publicPoint;
        public final PublicKey publicKey;
        public final String factoryId;
        public final String objectId;
        public Info(byte[] value) throws GeneralSecurityException {
            // Version 1 is 95 bytes and version 2 is 103; suite and role may be 0 to 2.
            if (value == null || (value.length != 95 && value.length != 103) || value[0] < 1 || value[0] > 2 || value.length != (value[0] == 2 ? 103 : 95) || u8(value[1]) > 2 || u8(value[2]) > 2) throw new InvalidKeyException("Неизвестный формат данных метки");
            ByteBuffer buffer = le(value);
            suite = u8(value[1]); role = u8(value[2]); flags = u8(value[3]); id = u32(buffer, 4);
            revision = u32(buffer, 8); generation = u32(buffer, 12); boot = buffer.getLong(16);
            // Hardware id is bytes 24..29 and the 65-byte public point is 30..94.
            hardware = Arrays.copyOfRange(value, 24, 30); publicPoint = Arrays.copyOfRange(value, 30, 95);
            publicKey = SecureTagCodec.publicKey(publicPoint);
            factoryId = "DEV-" + SecureTagCodec.hex(hardware).toUpperCase(Locale.ROOT);
            // Version 2 appends an 8-byte object id at offset 95.
            objectId = value[0] == 2 ? SecureTagCodec.objectId(role, buffer.getLong(95)) : null;
            // Checked after parsing: flags bit 0 must be set and boot non-zero, otherwise the tag
            // is reported not ready.
            if ((flags & 1) == 0 || boot == 0) throw new InvalidKeyException("Метка не готова: проверьте журнал и память счётчиков");
        }
        public boolean managed() {return (flags & (1 << 1)) != 0;}
        public boolean coordinateProfiles() {return (flags & (1 << 2)) != 0;}
        public String fingerprint() throws GeneralSecurityException {return hex(sha256(publicPoint));}
        public void verifyProof(byte[] proof, byte[] nonce, byte[] applyProof) throws GeneralSecurityException {
            // The first 32 proof bytes must echo the nonce sent, e.g. one from challenge().
            if (proof == null || proof.length != 128 || nonce.length != 32 || !MessageDigest.isEqual(nonce, Arrays.copyOf(proof, 32))) throw new SignatureException("Неверный ответ метки на запрос");
            // The signed body is the 6-byte hardware id followed by proof bytes 0..63, so the
            // signature covers the echoed nonce and the apply proof.
            byte[] proofBody = new byte[70]; System.arraycopy(hardware, 0, proofBody, 0, 6); System.arraycopy(proof, 0, proofBody, 6, 64);
            if (!SecureTagCodec.signature(publicKey, BIND_CONTEXT, proofBody, proofBody.length, Arrays.copyOfRange(proof, 64, 128))) throw new SignatureException("Подпись физической метки не подтверждена");
            // A null applyProof skips this step; otherwise proof bytes 32..63 must equal it.
            if (applyProof != null && !MessageDigest.isEqual(applyProof, Arrays.copyOfRange(proof, 32, 64))) throw new SignatureException("Метка не подтвердила применение профиля");
        }
    }
}
