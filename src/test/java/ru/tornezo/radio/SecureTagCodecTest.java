/*
 * Builds discovery, info, bind-proof and profile records byte by byte from the first tag reference
 * in stubs/site.json. It checks that SecureTagCodec reads the well-formed records and refuses each
 * altered one with a GeneralSecurityException carrying an exact message. sign() uses that
 * reference's private key, so the bind proof matches the public key written into the info record.
 */
package ru.tornezo.radio;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertThrows;

import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.security.GeneralSecurityException;
import java.security.KeyFactory;
import java.security.Signature;
import java.security.spec.PKCS8EncodedKeySpec;
import java.util.Arrays;

import org.json.JSONObject;
import org.junit.Test;

/** J19: records of the site stand-in's tag 300017 (a geotag of stop A1003), made with its keys. */
public final class SecureTagCodecTest {
    private static final byte[] HARDWARE = {(byte) 0xAA, (byte) 0xBB, (byte) 0xCC, (byte) 0xDD, (byte) 0xEE, (byte) 0xFF};
    private final JSONObject tag;

    public SecureTagCodecTest() throws Exception {
        // The path resolves against the working directory.
        tag = new JSONObject(Files.readString(Path.of("stubs/site.json"))).getJSONArray("tag_references").getJSONObject(0);
    }

    private byte[] sign(String context, byte[] data) throws Exception {
        // P1363 format gives r and s side by side instead of DER, which the fixed 64-byte
        // signature slots in the proof and the profile rely on.
        Signature signer = Signature.getInstance("SHA256withECDSAinP1363Format");
        signer.initSign(KeyFactory.getInstance("EC").generatePrivate(
                new PKCS8EncodedKeySpec(SecureTagCodec.unhex(tag.getString("private_key")))));
        // The ASCII context is hashed before the data, so the same data signed under BIND_CONTEXT
        // and under PROFILE_CONTEXT gives different signed bytes.
        signer.update(context.getBytes(StandardCharsets.US_ASCII));
        signer.update(data);
        return signer.sign();
    }

    /** Info version 2 of the tag with the given flags. */
    private byte[] info(int flags) throws Exception {
        // Little-endian layout: header bytes 2, 2, 1 and the flags byte, then id, revision,
        // generation, a long 5, the six hardware bytes, the public key and the stop number. The
        // 4+12+8+6+8 = 38 fixed bytes leave 65 of the 103 for the key; a longer key overflows the
        // buffer and a shorter one leaves trailing zeros.
        return ByteBuffer.allocate(103).order(ByteOrder.LITTLE_ENDIAN).put(new byte[] {2, 2, 1, (byte) flags})
                .putInt(tag.getInt("id")).putInt(tag.getInt("revision")).putInt(tag.getInt("generation")).putLong(5)
                .put(HARDWARE).put(SecureTagCodec.unhex(tag.getString("public_key"))).putLong(0xA1003).array();
    }

    @Test public void discoveryAndInfoAreReadAndAlteredOnesRefused() throws Exception {
        byte[] discovery = ByteBuffer.allocate(8).order(ByteOrder.LITTLE_ENDIAN).put(new byte[] {'R', 'C', 1, 1}).putInt(300017).array();
        assertEquals(300017, SecureTagCodec.discoveryId(discovery));
        // With 3 as its fourth byte, the record yields id 0 rather than an exception.
        discovery[3] = 3;
        assertEquals(0, SecureTagCodec.discoveryId(discovery));

        SecureTagCodec.Info info = new SecureTagCodec.Info(info(1));
        assertEquals(300017, info.id);
        assertEquals("DEV-AABBCCDDEEFF", info.factoryId);
        // The stop number 0xA1003 from the last eight bytes comes back as "STOP-" followed by
        // sixteen upper-case hex digits, zero-padded.
        assertEquals("STOP-00000000000A1003", info.objectId);
        assertEquals("Метка не готова: проверьте журнал и память счётчиков",
                assertThrows(GeneralSecurityException.class, () -> new SecureTagCodec.Info(info(0))).getMessage());
        assertEquals("Неизвестный формат данных метки",
                assertThrows(GeneralSecurityException.class, () -> new SecureTagCodec.Info(Arrays.copyOf(info(1), 95))).getMessage());
    }

    @Test public void bindProofIsAcceptedOnlyAsSignedForTheChallenge() throws Exception {
        SecureTagCodec.Info info = new SecureTagCodec.Info(info(1));
        byte[] nonce = SecureTagCodec.challenge(), applied = SecureTagCodec.sha256(nonce);
        // The signed body holds the hardware bytes, which the proof itself does not carry.
        byte[] body = ByteBuffer.allocate(70).put(HARDWARE).put(nonce).put(applied).array();
        byte[] proof = ByteBuffer.allocate(128).put(nonce).put(applied).put(sign(SecureTagCodec.BIND_CONTEXT, body)).array();
        info.verifyProof(proof, nonce, applied);

        assertEquals("Неверный ответ метки на запрос", assertThrows(GeneralSecurityException.class,
                () -> info.verifyProof(proof, SecureTagCodec.challenge(), applied)).getMessage());
        assertEquals("Метка не подтвердила применение профиля", assertThrows(GeneralSecurityException.class,
                () -> info.verifyProof(proof, nonce, nonce)).getMessage());
        proof[40] ^= 1;
        assertEquals("Подпись физической метки не подтверждена", assertThrows(GeneralSecurityException.class,
                () -> info.verifyProof(proof, nonce, applied)).getMessage());
    }

    /** Only the maker signs profiles (PROFILE_PUBLIC); one signed here is refused, so verifyApplied is never reached. */
    @Test public void profileNotSignedByTheMakerIsRefused() throws Exception {
        byte[] profile = ByteBuffer.allocate(SecureTagCodec.PROFILE_SIZE_V3).order(ByteOrder.LITTLE_ENDIAN)
                .put(new byte[] {'R', 'C', 'P', '1', 3, 1, 2, 0}).putInt(tag.getInt("id")).array();
        // The last 64 bytes hold the signature over every byte before them. The bytes between the
        // tag id and the signature stay zero.
        int signed = SecureTagCodec.PROFILE_SIZE_V3 - 64;
        System.arraycopy(sign(SecureTagCodec.PROFILE_CONTEXT, Arrays.copyOf(profile, signed)), 0, profile, signed, 64);
        SecureTagCodec.Info info = new SecureTagCodec.Info(info(1));
        assertEquals("Подпись серверного профиля неверна", assertThrows(GeneralSecurityException.class,
                () -> new SecureTagCodec.Profile(profile, info)).getMessage());
    }
}
