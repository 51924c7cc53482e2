/*
 * Fixed identifiers, with no behaviour: two service UUIDs and an 18-byte prefix kept as a constant
 * byte sequence.
 */
package ru.tornezo.driver;

import java.util.UUID;

final class BeaconProtocol {
    static final UUID LEGACY_SERVICE = UUID.fromString("9f3a5c21-7b6d-4e8a-a2c4-1d7e90b5f601");
    static final UUID TELEMETRY_SERVICE = UUID.fromString("9f3a5c30-7b6d-4e8a-a2c4-1d7e90b5f601");
    static final byte[] IBEACON_PREFIX = {
            0x02, 0x15, (byte) 0x9f, 0x3a, 0x5c, 0x21, 0x7b, 0x6d,
            0x4e, (byte) 0x8a, (byte) 0xa2, (byte) 0xc4, 0x1d, 0x7e,
            (byte) 0x90, (byte) 0xb5, (byte) 0xf6, 0x01
    };
}
